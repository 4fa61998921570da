/*
 * Runs the SMS verification step. On activity creation it asks the host to send a registration SMS
 * and starts a 45-second countdown shown on screen. The code then arrives either typed by the
 * user, through the verify button or the keyboard's done or next action, or in a
 * UserVerificationEvent from the default EventBus. Either way it is submitted through
 * onValidationSMSRequest, and a success status completes registration. Countdown expiry stores the
 * failure in PreferencesManager and calls onMessageFail. onPause tears down the subscription,
 * timer and pending requests, and onResume re-registers and may restart the countdown depending on
 * the stored flags.
 */
package at.teltetia.android.registration.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import at.teltetia.android.R;
import at.teltetia.android.application.AstroChatApplication;
import at.teltetia.android.application.PreferencesManager;
import at.teltetia.android.registration.event.UserVerificationEvent;
import at.teltetia.android.registration.listener.RegistrationProgressListener;
import at.teltetia.android.registration.listener.RequestsProgressListener;
import at.teltetia.android.registration.ui.base.RegistrationBaseFragment;
import at.teltetia.android.view.RoundedCustomButton;

import com.yandex.metrica.YandexMetrica;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class RegistrationSMSFragment extends RegistrationBaseFragment {

    public static final String FRAGMENT_TAG = "RegistrationSMSFragment";

    /**
     * Seconds; becomes 45000 ms for CountDownTimer, with one tick each 1000 ms.
     */
    private static final int TIMEOUT_DURATION = 45;

    /**
     * True from initRegistrationCountDown until the timer is stopped or finishes;
     * onActivityCreated and onResume check it before starting another countdown.
     */
    private boolean isCountDownTimerRunning = false;

    private PreferencesManager mPreferencesManager;
    private RequestsProgressListener mRequestsProgressListener;
    private RegistrationProgressListener mRegistrationProgressListener;

    private CountDownTimer mCountDownTimer;
    private EditText mPinCodeEditText;
    private TextView mCountDownTextView;
    private RoundedCustomButton mVerifyPinButton;

    private EventBus eventBus;

    private Context mContext;

    /**
     * Set only by the SmsReceived status.
     */
    private String mSmsVerificationCode;

    public RegistrationSMSFragment() {
        eventBus = EventBus.getDefault();
    }

    /**
     * Delivered only between onResume and onPause, since those register and unregister this
     * subscriber. Unlisted statuses are ignored.
     */
    @Subscribe
    public void onEvent(UserVerificationEvent userVerificationEvent) {
        switch (userVerificationEvent.getStatus()) {
            case "SmsVerificationCodeSent":
                // Stopping the timer keeps it from recording a timeout failure; the pending flag
                // is cleared and the field shows the code carried by the event.
                stopRegistrationCountDown();
                mPreferencesManager.setRegistrationCodeValidationPending(false);
                mPinCodeEditText.setText(userVerificationEvent.getSmsVerificationCode());
                Toast.makeText(
                        mContext,
                        getResources().getString(R.string.registration_sms_message_sent_toast),
                        Toast.LENGTH_LONG).show();
                mRequestsProgressListener.onValidationSMSRequest(mSmsVerificationCode);
                break;
            case "SmsSuccess":
                // The keyboard is hidden before the host moves on to the next screen.
                hideSoftKeyboard();
                YandexMetrica.reportEvent("SMS validation",mPreferencesManager.getUserDeviceId() );
                mRegistrationProgressListener.onRegistrationComplete();
                break;
            case "SmsReceived":
                // The received code is shown, kept in the field and submitted right away, with no
                // user action needed.
                mPinCodeEditText.setText(userVerificationEvent.getSmsVerificationCode());
                mSmsVerificationCode = userVerificationEvent.getSmsVerificationCode();
                mRequestsProgressListener.onValidationSMSRequest(mSmsVerificationCode);
                break;
            case "SmsFailure":
                // The input is cleared so a retry starts from an empty field.
                mPinCodeEditText.setText("");
                mRegistrationProgressListener.onMessageFail();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_registration_sms, container, false);
        mPinCodeEditText = (EditText) rootView.findViewById(R.id.registration_sms_code_editTxt);
        mCountDownTextView = (TextView) rootView.findViewById(R.id.registration_sms_countdown_txt);
        mVerifyPinButton = (RoundedCustomButton) rootView.findViewById(R.id.verify_pin_btn);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity();
        mPreferencesManager = PreferencesManager.getInstance(mContext);
        mRegistrationProgressListener  = (RegistrationProgressListener) getActivity();
        mRequestsProgressListener = (RequestsProgressListener) getActivity();

        // Focus goes to the field first so showSoftInput has a focused view to target.
        mPinCodeEditText.requestFocus();
        showSoftKeyboard();

        mPinCodeEditText.addTextChangedListener(setUpTextWatcher());
        mPinCodeEditText.setOnEditorActionListener(setupOnEditorActionListener());
        mVerifyPinButton.setOnClickListener(setupVerifyButtonOnClickListener());

        // True when no validation is pending, the SMS has failed, or no countdown is running. A
        // fresh instance starts with the running flag false, so it always sends the request and
        // starts the timer.
        if (!mPreferencesManager.isRegistrationCodeValidationPending() || mPreferencesManager.didRegistrationSmsFail() || !isCountDownTimerRunning) {
            sendRegistrationRequest();
            initRegistrationCountDown();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause.
        eventBus.register(this);
        // Right after onActivityCreated the flag is true, so nothing happens. After a pause has
        // stopped the timer, the countdown restarts only if no validation is pending or the SMS
        // failed; the SMS itself is not resent here.
        if (!isCountDownTimerRunning && (!mPreferencesManager.isRegistrationCodeValidationPending() || mPreferencesManager.didRegistrationSmsFail())) {
            initRegistrationCountDown();
            showSoftKeyboard();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        eventBus.unregister(this);
        // Leaving the screen stops the timer and drops queued requests tagged
        // "AstroChatApplication"; onResume then decides whether to restart.
        stopRegistrationCountDown();
        AstroChatApplication.getInstance().cancelPendingRequests("AstroChatApplication");
    }

    private void showSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mPinCodeEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    private void initRegistrationCountDown() {
        // Each tick shows whole seconds by integer division, e.g. 44999 ms remaining shows 44.
        mCountDownTimer = new CountDownTimer(TIMEOUT_DURATION * 1000, 1000) {
            @Override
            public void onTick(long l) {
                Log.d("TIME", String.valueOf(l / 1000));
                mCountDownTextView.setText(String.valueOf(l / 1000));
            }

            @Override
            public void onFinish() {
                // getResources needs an attached fragment, so the toast is skipped if it is not
                // attached.
                if (isAdded()) {
                    Toast.makeText(mContext, getResources().getString(R.string.registration_time_out_alert), Toast.LENGTH_SHORT).show();
                }
                isCountDownTimerRunning = false;
                // Both flags set true make the checks in onActivityCreated and onResume start a
                // new round later.
                mPreferencesManager.setRegistrationSmsFailed(true);
                mPreferencesManager.setRegistrationCodeValidationPending(true);
                mRegistrationProgressListener.onMessageFail();
            }
        };
        // Set before start so the flag is already true when the first tick arrives.
        isCountDownTimerRunning = true;
        mCountDownTimer.start();
    }

    private void stopRegistrationCountDown() {
        // The running flag is cleared only when a timer exists; before the first countdown it
        // stays as it is.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            isCountDownTimerRunning = false;
        }
    }

    private void handleNextAction() {
        String smsCode = mPinCodeEditText.getText().toString();

        // The input must contain at least one digit, and it is then sent whole; "a1" is submitted
        // as "a1", while "abc" or an empty field shows a toast instead.
        if (!smsCode.isEmpty() && !smsCode.replaceAll("[^\\d]", "").isEmpty()) {
            mRequestsProgressListener.onValidationSMSRequest(smsCode);
        } else {
            Toast.makeText(mContext, getResources().getString(R.string.no_registration_code_entered_alert), Toast.LENGTH_SHORT).show();
        }
    }

    private void sendRegistrationRequest() {
        mRequestsProgressListener.onRegistrationSMSRequest();
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mPinCodeEditText.getWindowToken(), 0);
    }


    //<><><><><><><><><><><><><><><><    Listeners    ><><><><><><><><><><><><><><><><

    private TextView.OnEditorActionListener setupOnEditorActionListener() {
        return (textView, actionId, keyEvent) -> {
            boolean handled = false;

            // Masking with IME_MASK_ACTION drops the option flag bits. Done and next both submit
            // the code, and returning true consumes the action; any other action returns false.
            switch (actionId & EditorInfo.IME_MASK_ACTION) {
                case EditorInfo.IME_ACTION_DONE:
                    handleNextAction();
                    handled = true;
                    break;
                case EditorInfo.IME_ACTION_NEXT:
                    handleNextAction();
                    handled = true;
                    break;
            }
            return handled;
        };
    }

    private View.OnClickListener setupVerifyButtonOnClickListener() {
        // The verify button runs the same check and submit as the keyboard actions.
        return view -> handleNextAction();
    }

    private View.OnClickListener setupSkipButtonOnClickListener() {
        return view -> {
            isCountDownTimerRunning = false;
            mPreferencesManager.setRegistrationSmsFailed(true);
            mPreferencesManager.setRegistrationCodeValidationPending(true);
            mRegistrationProgressListener.onMessageFail();
        };
    }

    private TextWatcher setUpTextWatcher() {
        return new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void afterTextChanged(Editable s) {
            }
        };
    }
}
