/*
 * Collects a country and a phone number for the first registration step, then asks the user to
 * confirm the number in a dialog. onViewCreated binds the views. onActivityCreated then casts the
 * host activity to both listener interfaces and prefills the country and calling code from network
 * info. The country field is an autocomplete list; picking an entry resets the calling code and
 * clears the number. The proceed button or keyboard action formats the number and opens the
 * dialog, and its positive answer saves country and number before telling the activity.
 * Verification events arriving over EventBus are forwarded to the activity.
 */
package at.teltetia.android.registration.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import at.teltetia.android.R;
import at.teltetia.android.application.PreferencesManager;
import at.teltetia.android.listener.OnDialogDismissListener;
import at.teltetia.android.registration.event.UserVerificationEvent;
import at.teltetia.android.registration.listener.RegistrationProgressListener;
import at.teltetia.android.registration.listener.RequestsProgressListener;
import at.teltetia.android.registration.ui.base.RegistrationBaseFragment;
import at.teltetia.android.registration.ui.dialog.PhoneConfirmationDialogFragment;
import at.teltetia.android.registration.utils.RegistrationUtils;
import at.teltetia.android.view.RoundedCustomButton;

import com.sinch.verification.PhoneNumberUtils;
import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class RegistrationFlashCallFragmentFirst extends RegistrationBaseFragment implements OnDialogDismissListener {

    public static final String FRAGMENT_TAG = RegistrationFlashCallFragmentFirst.class.getSimpleName();
    /**
     * Request code passed with setTargetFragment when the confirmation dialog is shown.
     */
    private static final int DIALOG_FRAGMENT = 1;

    //ui
    private TextView mFlashCallTitle;
    private EditText mPhoneNumberEditText;
    private AutoCompleteTextView mCountriesAutoCompleteTextView;
    private TextView mCountryCodeText;
    private RoundedCustomButton mRegisterButton;

    private RegistrationProgressListener mRegistrationFirstStepCompleteListener;
    private RequestsProgressListener mRequestsProgressListener;
    private PhoneConfirmationDialogFragment mPhoneConfirmationDialogFragment;

    //data
    private Context mContext;
    private String mCurrentlySelectedCountry;
    /**
     * ISO country code of the chosen country; empty or null means none is known yet, which
     * handleNextAction replaces with the device default.
     */
    private String mUserSelectedCountryCode = "";
    /**
     * Calling code shown after a plus sign, so "43" displays as "+43"; empty until network info or
     * a picked country supplies one.
     */
    private String mUserCountryCallingCode = "";
    /**
     * Number as returned by the formatter; copied into mUserMSISDN only when the dialog is
     * confirmed.
     */
    private String mUserPhoneNumber;
    private String mUserMSISDN;
    private ArrayList<String> mCountries = new ArrayList<>();
    /**
     * Tracks whether the last click opened the country list, so clicks alternate between opening
     * and not opening it.
     */
    private boolean mShowDropdown = false;

    private EventBus mEventBus = EventBus.getDefault();


    /**
     * Forwards the two known statuses to the activity; any other status is ignored. The listener
     * is set in onActivityCreated, and the bus registration in onResume comes later.
     */
    @Subscribe
    public void onEvent(UserVerificationEvent event) {
        switch (event.getStatus()) {

            case "UserAlreadyRegistered":
                mRequestsProgressListener.onUserAlreadyRegistered();
                break;

            case "StartUserRegistration":
                mRequestsProgressListener.onRegistrationFlowStartRequest();
                break;

        }

    }

    /**
     * Case-insensitive ordering, so "austria" and "Austria" sort together.
     */
    private Comparator<String> mStringComparator = new Comparator<String>() {

        @Override
        public int compare(String left, String right) {
            return left.compareToIgnoreCase(right);
        }

    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_registration_flashcall_step1, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mFlashCallTitle = (TextView) view.findViewById(R.id.fragment_flasscall1_title);
        mFlashCallTitle.setText(getResources().getString(R.string.registration_step1_message));

        mCountryCodeText = (TextView) view.findViewById(R.id.country_code_text);

        mPhoneNumberEditText = (EditText) view.findViewById(R.id.registration_new_code_editText);
        mPhoneNumberEditText.setOnEditorActionListener(setupOnEditorActionListener());

        mCountriesAutoCompleteTextView = (AutoCompleteTextView) view.findViewById(R.id.country_spinner);
        mRegisterButton = (RoundedCustomButton) view.findViewById(R.id.registration_new_proceed_btn);
        mRegisterButton.setOnClickListener(v -> {
            handleNextAction();
        });

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mContext = getActivity();
        // The host activity must implement both RegistrationProgressListener and
        // RequestsProgressListener, or these casts throw ClassCastException.
        mRegistrationFirstStepCompleteListener = (RegistrationProgressListener) getActivity();
        mRequestsProgressListener = (RequestsProgressListener) getActivity();

        mCountries = RegistrationUtils.getCountryNames();

        // Must run before setUserCountrySelected, which needs the country code this fills in.
        initUserInfo();
        // Runs before the adapter is set because it reads mCountries by position.
        setUserCountrySelected();

        mPhoneNumberEditText.setText("");
        mCountryCodeText.setText("+" + mUserCountryCallingCode);
        mCountriesAutoCompleteTextView.setAdapter(setupSpinnerCountryAdapter());
        mCountriesAutoCompleteTextView.setOnItemClickListener(setupCountrySelectedListener());
        mCountriesAutoCompleteTextView.setOnFocusChangeListener(setupSpinnerCountryFocusChangeListener());
        mCountriesAutoCompleteTextView.setOnClickListener(setupSpinnerCountryOnClickListener());

        mPhoneNumberEditText.requestFocus();

    }

    @Override
    public void onResume() {
        super.onResume();
        // EventBus throws if the same subscriber registers twice, so the check keeps repeated
        // resumes from failing.
        if (!mEventBus.isRegistered(this))
            mEventBus.register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mEventBus.unregister(this);
    }

    /**
     * Leaves both codes at their defaults when no network info is available.
     */
    private void initUserInfo() {

        Map<String, String> userNetworkInfo = RegistrationUtils.getUserNetworkInfo(mContext);
        if (userNetworkInfo != null) {
            mUserSelectedCountryCode = userNetworkInfo.get("countryCode");
            mUserCountryCallingCode = RegistrationUtils.getCountryCallingCode(mContext,mUserSelectedCountryCode);
        }

    }

    private void setUserCountrySelected() {
        // Changes the default locale for the whole process, not only this screen.
        Locale.setDefault(Locale.ENGLISH);
        String[] isoCountries = Locale.getISOCountries();
        if (mUserSelectedCountryCode == null || mUserSelectedCountryCode.isEmpty())
            return;
        // Takes the name at the same position in mCountries as the matching ISO code, so the two
        // lists are treated as parallel.
        for (int i = 0; i < isoCountries.length; i++) {
            if (isoCountries[i].equalsIgnoreCase(mUserSelectedCountryCode)) {
                mCountriesAutoCompleteTextView.setText(mCountries.get(i));
            }
        }
    }

    private void handleNextAction() {

        if (getActivity() != null) {
            if (!RegistrationUtils.hasInternetConnection(getActivity())) {
                Toast.makeText(getActivity(), getResources().getString(R.string.no_internet_connection_warning), Toast.LENGTH_LONG).show();
                return;
            }

            // Fallback to the device's default ISO country; the result is kept in the field and
            // also saved if the dialog is confirmed.
            if (mUserSelectedCountryCode == null || mUserSelectedCountryCode.isEmpty()) {
                mUserSelectedCountryCode = PhoneNumberUtils.getDefaultCountryIso(mContext);
            }
            String countryIdentifier = mUserSelectedCountryCode;
            String phoneNumber = mPhoneNumberEditText.getText().toString();

            // Any exception from formatting counts as an invalid number: a toast is shown and no
            // dialog opens.
            try {
                mUserPhoneNumber = RegistrationUtils.getFormattedMsisdnZeros(countryIdentifier, phoneNumber);
                showPhoneConfirmationDialog();
            } catch (Exception e) {
                Toast.makeText(mContext, getResources().getString(R.string.dialog_invalid_phone_number_entered_alert), Toast.LENGTH_SHORT).show();
            }
        }

    }

    private void showPhoneConfirmationDialog() {
        // Skips showing if a confirmation dialog from this fragment is still attached, so repeated
        // taps do not stack dialogs.
        if (mPhoneConfirmationDialogFragment == null || !mPhoneConfirmationDialogFragment.isAdded()) {
            Log.d("RegistrationFlashFirst", "!isAdded");

            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("PhoneConfirmationDialogFragment");
            // Removes a dialog left under the same tag before the new one is added.
            if (prev != null) {
                ft.remove(prev);
            }
            // Putting the transaction on the back stack lets Back close the dialog.
            ft.addToBackStack(null);

            mPhoneConfirmationDialogFragment = new PhoneConfirmationDialogFragment();
            Bundle bundle = new Bundle();
            // If the stored number starts with 00, the first 00 becomes a plus sign: 00431234567
            // is shown as +431234567.
            bundle.putString("phone", mUserPhoneNumber.replaceFirst("00", "+"));
            mPhoneConfirmationDialogFragment.setArguments(bundle);
            // This fragment implements OnDialogDismissListener, so the dialog can reach the button
            // callbacks below through its target fragment.
            mPhoneConfirmationDialogFragment.setTargetFragment(this, DIALOG_FRAGMENT);

            mPhoneConfirmationDialogFragment.show(ft, "PhoneConfirmationDialogFragment");
            YandexMetrica.reportEvent("Show Phone Confirmation", PreferencesManager.getInstance(getActivity()).getUserDeviceId());
		}
	}
	
	private void hideSoftKeyboard() {
		((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mCountriesAutoCompleteTextView.getWindowToken(), 0);
	}

    /**
     * The number is cleared because it was entered for the previous country's code.
     */
    private void refreshCallingCodeText(String currentlySelectedCountry) {

        mUserSelectedCountryCode = RegistrationUtils.getCountryCodeFromDisplayName(currentlySelectedCountry);
        mUserCountryCallingCode = RegistrationUtils.getCountryCallingCodeFromDisplayName(mContext, currentlySelectedCountry);
        mPhoneNumberEditText.setText("");
        mCountryCodeText.setText("+" + mUserCountryCallingCode);

	}

	private void toggleCountriesDropdown() {

		// A click while the flag is set just flips it and never calls dismissDropDown(); picking
		// a country clears the flag, so the next click opens the list.
		if (!mShowDropdown) {
			// The keyboard is hidden only after a country has been picked, so typing to filter the
			// list still works before the first pick.
			if (mCurrentlySelectedCountry != null) {
				hideSoftKeyboard();
			}
			mCountriesAutoCompleteTextView.showDropDown();
		}

		mShowDropdown = !mShowDropdown;

	}
	
	/**
	 * Local data saving
	 */
	
	private void saveUserMsisdn(String userMSISDN) {
		PreferencesManager.getInstance(mContext).setUserMsisdn(userMSISDN);
	}

    private void saveUserCountryCode(String userCountryCode) {
        PreferencesManager.getInstance(mContext).setUserCoutryCode(userCountryCode);
	}

	/**
	 * Listeners and adapters
	 */

	private TextView.OnEditorActionListener setupOnEditorActionListener() {
		return (v, actionId, event) -> {
			boolean handled = false;

			// Masking strips the flag bits from actionId, so only the action itself is compared.
			switch (actionId & EditorInfo.IME_MASK_ACTION) {

			case EditorInfo.IME_ACTION_NEXT:
				handleNextAction();
				handled = true;
				break;

			case EditorInfo.IME_ACTION_DONE:
				handleNextAction();
				handled = true;
				break;
			}

			// Returning false for other actions leaves them to the default handling.
			return handled;
		};
	}

	private ArrayAdapter<String> setupSpinnerCountryAdapter() {

		ArrayAdapter<String> ad = new ArrayAdapter<String>(mContext,
				R.layout.spinner_usertype_item, mCountries);
		// Sorts the adapter's entries alphabetically, ignoring case, for display.
		ad.sort(mStringComparator);

        return ad;
    }

    private AdapterView.OnItemClickListener setupCountrySelectedListener() {

        return (parent, view, position, id) -> {
            // Reads the item from the adapter rather than mCountries, because the adapter holds
            // the sorted order the user sees.
            mCurrentlySelectedCountry = (String) mCountriesAutoCompleteTextView.getAdapter().getItem(position);
            refreshCallingCodeText(mCurrentlySelectedCountry);
            // Clearing the flag means the next click on the field opens the list again.
            mShowDropdown = false;
            hideSoftKeyboard();
        };
    }

    private View.OnFocusChangeListener setupSpinnerCountryFocusChangeListener() {
        return (v, hasFocus) -> {
            // On losing focus after a pick, any typed filter text is replaced by the picked
            // country and the list closes.
            if (!hasFocus && mCurrentlySelectedCountry != null) {
                mCountriesAutoCompleteTextView.setText(mCurrentlySelectedCountry);
                mCountriesAutoCompleteTextView.dismissDropDown();
            } else if (mCurrentlySelectedCountry == null) {
                if (hasFocus) {
                    mCountriesAutoCompleteTextView.setHint(R.string.activity_top_up_type);
                } else {
                    mCountriesAutoCompleteTextView.setHint(R.string.activity_top_up_select);
                }
            }
        };
    }

    private View.OnClickListener setupSpinnerCountryOnClickListener() {

        return v -> {
            toggleCountriesDropdown();
        };

    }

    @Override
    public void onDialogPositiveButtonPressed(Class dialogClass) {

        saveUserCountryCode(mUserSelectedCountryCode);
        mUserMSISDN = mUserPhoneNumber;
        saveUserMsisdn(mUserMSISDN);

        mRegistrationFirstStepCompleteListener.onRegistrationCredentialsEntered();
        // The event is reported only while a context is still attached.
        if (mContext != null)
            YandexMetrica.reportEvent("Positive Phone Confirmation", PreferencesManager.getInstance(getActivity()).getUserDeviceId());

    }

    @Override
    public void onDialogNegativeButtonPressed(Class dialogClass) {

    }

}
