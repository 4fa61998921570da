/*
 * Shows the second step of flash-call phone verification: it displays the stored phone number and
 * reacts to UserVerificationEvent statuses posted on the default EventBus. A pending status starts
 * a 30-second countdown. A success status cancels the countdown and, after 3 seconds, asks the
 * host to send the authentication request. A failure status or an expired countdown shows a
 * non-cancelable failure dialog, whose buttons call back here through OnDialogDismissListener. The
 * host activity must implement both RegistrationProgressListener and RequestsProgressListener,
 * because onActivityCreated casts it to each.
 */
package at.teltetia.android.registration.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import at.teltetia.android.R;
import at.teltetia.android.application.AstroChatApplication;
import at.teltetia.android.application.PreferencesManager;
import at.teltetia.android.listener.OnDialogDismissListener;
import at.teltetia.android.registration.event.UserVerificationEvent;
import at.teltetia.android.registration.listener.RegistrationProgressListener;
import at.teltetia.android.registration.listener.RequestsProgressListener;
import at.teltetia.android.registration.ui.base.RegistrationBaseFragment;
import at.teltetia.android.registration.ui.dialog.PhoneConfirmationFailureDialog;

import com.yandex.metrica.YandexMetrica;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class RegistrationFlashCallFragmentSecond extends RegistrationBaseFragment implements OnDialogDismissListener {

    public static final String FRAGMENT_TAG = "RegistrationFlashCallFragmentSecond";

    /**
     * Countdown length in seconds; multiplied by 1000 for CountDownTimer, so 30 gives a 30000 ms
     * timeout.
     */
    private static final int TIMEOUT_DURATION = 30;
    /**
     * Seconds to wait after a success status before notifying the host; 3 becomes a 3000 ms
     * postDelayed.
     */
    private static final int AUTH_REQUEST_INITIAL_DELAY = 3;
    /**
     * Request code passed with setTargetFragment when the failure dialog is shown.
     */
    private static final int DIALOG_FRAGMENT = 2;

    private EventBus mEventBus;

    private Context mContext;

    /**
     * Created with the fragment, so it posts to the Looper of the constructing thread; it runs the
     * delayed authentication callback.
     */
    private Handler mHandler = new Handler();
    private TextView mUserMsisdnTextView;
    private PreferencesManager mPreferencesManager;
    private RequestsProgressListener mRequestsProgressListener;
    private RegistrationProgressListener mRegistrationProgressListener;
    private CountDownTimer mCountDownTimer;
    private String mUserMsisdn;
    /**
     * Set true by countdown expiry or a failure status, reset to false on each tick; onPause
     * cancels the timer and pending requests only while it is true.
     */
    private boolean hasTimerFinished = false;
    /**
     * Set when showing the dialog threw IllegalStateException; onResume clears it and retries the
     * dialog once.
     */
    private boolean mFailureDialogPending = false;

    public RegistrationFlashCallFragmentSecond() {
        mEventBus = EventBus.getDefault();
    }

    /**
     * Registered in onResume and unregistered only in onDetach, so events arriving while paused
     * are still handled. The listeners are assigned in onActivityCreated, which runs before
     * onResume. Unlisted statuses fall through the switch and are ignored.
     */
    @Subscribe
    public void onEvent(UserVerificationEvent userVerificationEvent) {
        switch (userVerificationEvent.getStatus()) {
            case "FlashCallReceived":
                // Forwards the event's getCli value to the host for validation.
                mRequestsProgressListener.onValidationFlashCallRequest(userVerificationEvent.getCli());
                break;
            case "FlashCallPending":
                initFlashCallCountdown();
                break;
            case "FlashCallSuccess":
                stopFlashCallCountdown();
                // The timer is stopped first so it cannot later report a timeout; the host is
                // notified 3 * 1000 = 3000 ms afterwards.
                mHandler.postDelayed(() -> mRequestsProgressListener.onAuthenticationRequestSent(), AUTH_REQUEST_INITIAL_DELAY * 1000);
                break;
            case "FlashCallFailure":
                stopFlashCallCountdown();
                // Marking the timer finished makes the next onPause cancel pending requests.
                hasTimerFinished = true;
                showPhoneFailureDialog();
                break;
            case "UserAlreadyRegistered":
                // Reports an analytics event keyed by the device id before handing completion to
                // the host.
                YandexMetrica.reportEvent("Sinch validation", mPreferencesManager.getUserDeviceId());
                mRegistrationProgressListener.onRegistrationComplete();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View fragmentRegistrationFlashCallStep2Layout = layoutInflater.inflate(R.layout.fragment_registration_flashcall_step2, viewGroup, false);

        mUserMsisdnTextView = (TextView) fragmentRegistrationFlashCallStep2Layout.findViewById(R.id.user_msisdn_txt);
        return fragmentRegistrationFlashCallStep2Layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mContext = getActivity();
        mPreferencesManager = PreferencesManager.getInstance(mContext);
        mRegistrationProgressListener = (RegistrationProgressListener) getActivity();
        mRequestsProgressListener = (RequestsProgressListener) getActivity();

        mUserMsisdn = mPreferencesManager.getUserMsisdn();

        // A leading 00 is rewritten to +, e.g. 0012345 becomes +12345; the field keeps this form
        // for the failure dialog.
        if (mUserMsisdn.startsWith("00")){
            mUserMsisdn = "+" + mUserMsisdn.substring(2);
        }
        mUserMsisdnTextView.setText(mUserMsisdn);
        hideSoftKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs on every return to the screen while unregistering happens only in
        // onDetach, and EventBus rejects a second registration of the same subscriber.
        if (!mEventBus.isRegistered(this)) {
            mEventBus.register(this);
        }
        if (mFailureDialogPending) {
            mFailureDialogPending = false;
            showPhoneFailureDialog();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Leaving the activity drops queued requests tagged "AstroChatApplication" and stops event
        // delivery.
        AstroChatApplication.getInstance().cancelPendingRequests("AstroChatApplication");
        mEventBus.unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // While the countdown is still running, pausing keeps both the timer and the pending
        // requests alive.
        if (hasTimerFinished) {
            stopFlashCallCountdown();
            AstroChatApplication.getInstance().cancelPendingRequests("AstroChatApplication");
        }

    }

    private void initFlashCallCountdown() {
        // Ticks every 1000 ms but only resets the finished flag; after 30 s onFinish marks it
        // finished and shows the failure dialog. Each call replaces the stored reference, so
        // stopFlashCallCountdown cancels only the latest timer.
        mCountDownTimer = new CountDownTimer(TIMEOUT_DURATION * 1000, 1000) {
            @Override
            public void onTick(long l) {
                hasTimerFinished = false;
            }

            @Override
            public void onFinish() {
                hasTimerFinished = true;
                showPhoneFailureDialog();
            }
        };
        mCountDownTimer.start();
    }

    private void stopFlashCallCountdown() {
        // Null until the first pending status has arrived.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
    }

    private void showPhoneFailureDialog() {
        // Showing a dialog after the activity has saved its state throws IllegalStateException. It
        // is caught so a late timer or event does not crash the app, and onResume shows the dialog.
        try {
            // getActivity is null once detached; in that case nothing is shown.
            if (getActivity() != null) {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                // A dialog already shown under the same tag is removed in the same transaction
                // instead of stacking a second one.
                Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("PhoneConfirmationFailureDialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                DialogFragment newFragment = new PhoneConfirmationFailureDialog();

                Bundle args = new Bundle();
                String phoneToDisplay = mUserMsisdn.startsWith("00") ? "+" + mUserMsisdn.substring(2) : mUserMsisdn;
                if (phoneToDisplay == null) {
                    phoneToDisplay = mUserMsisdn;
                }
                args.putString("phone", phoneToDisplay);
                newFragment.setArguments(args);
                // Makes this fragment the dialog's target under request code 2.
                newFragment.setTargetFragment(RegistrationFlashCallFragmentSecond.this, DIALOG_FRAGMENT);
                // Back presses and outside touches cannot dismiss it, so the user must pick one of
                // the buttons.
                newFragment.setCancelable(false);
                newFragment.show(ft, "PhoneConfirmationFailureDialog");
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            mFailureDialogPending = true;
        }
    }

    @Override
    public void onDialogPositiveButtonPressed(Class caller) {
        mRegistrationProgressListener.onFlashCallFailed();
    }

    @Override
    public void onDialogNegativeButtonPressed(Class caller) {
        // The negative button sends the host back to the start of registration.
        mRegistrationProgressListener.onRegistrationInit();
    }
}
