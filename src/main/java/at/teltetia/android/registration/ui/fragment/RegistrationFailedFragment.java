/*
 * Screen shown when verification failed: it shows the stored number in international format and
 * passes the user's choice to the host activity. onCreateView inflates the layout and binds the
 * views. onActivityCreated then reads the number and country code from PreferencesManager, formats
 * them through the base class, and wires the clicks, so it relies on the views already being
 * bound. Retry calls onMessageRetry, while tapping either the number text or the edit button calls
 * onPhoneNumberEdit on the activity.
 */
package at.teltetia.android.registration.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import at.teltetia.android.R;
import at.teltetia.android.application.PreferencesManager;
import at.teltetia.android.registration.listener.RegistrationProgressListener;
import at.teltetia.android.registration.ui.base.RegistrationBaseFragment;

/**
 * Fragment that is added if we are failed to receive verification
 */
public class RegistrationFailedFragment extends RegistrationBaseFragment {

    public static final String FRAGMENT_TAG = "RegistrationFailedFragment";

    private TextView mPhoneTxt;
    private Button mRetryBtn;
    private ImageButton mEditNumberBtn;

    private PreferencesManager mPreferencesManager;
    private RegistrationProgressListener mRegistrationProgressListener;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_registration_failed, container, false);

        mPhoneTxt = (TextView) rootView.findViewById(R.id.registration_failed_phone_txt);
        mRetryBtn = (Button) rootView.findViewById(R.id.registration_failed_retry_btn);
        mEditNumberBtn = (ImageButton) rootView.findViewById(R.id.registration_failed_edit_number_btn);
        return rootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mPreferencesManager = PreferencesManager.getInstance(getActivity());
        final String phone = mPreferencesManager.getUserMsisdn();
        final String prettyCode = formatPhoneNumber(phone, mPreferencesManager.getUserCountryCode());
        // The formatted number is set as a hint, not as text; formatPhoneNumber returns null when
        // the number cannot be parsed, so the hint is then null.
        mPhoneTxt.setHint(prettyCode);
        // The host activity must implement RegistrationProgressListener, or this cast throws
        // ClassCastException.
        mRegistrationProgressListener = (RegistrationProgressListener) getActivity();

        mRetryBtn.setOnClickListener(setupRetryBtnOnClickListener());
        // The number text and the edit button share one action, so tapping the number also starts
        // editing; each call returns its own listener instance.
        mPhoneTxt.setOnClickListener(setupEditNumberBtnOnClickListener());
        mEditNumberBtn.setOnClickListener(setupEditNumberBtnOnClickListener());
        hideSoftKeyboard();
    }

    /**
     * Hide software keyboard
     */
    private void hideSoftKeyboard() {
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The token comes from the activity window's decor view, so it closes a keyboard opened
        // from any view in that window; flag 0 adds no conditions.
        imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Setup retry button on click listener to let the host activity know the user wants to retry verification
     *
     * @return OnClickListener
     */
    private View.OnClickListener setupRetryBtnOnClickListener() {
        // The lambda reads the field when clicked, so it uses the listener set in
        // onActivityCreated.
        return (view) -> mRegistrationProgressListener.onMessageRetry();
    }

    /**
     * Setup edit number button on click listener to let the host activity know the user wants to edit the phone number
     *
     * @return OnClickListener
     */
    private View.OnClickListener setupEditNumberBtnOnClickListener() {
        return (view) -> mRegistrationProgressListener.onPhoneNumberEdit();
    }

}
