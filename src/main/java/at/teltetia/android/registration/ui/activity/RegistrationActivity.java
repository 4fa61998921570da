/*
 * Hosts the registration screens, swapping one fragment at a time into fragment_container as
 * fragments and the request service report progress through the two listener interfaces it
 * implements. On Android 6.0 and later it first asks for the phone state permission and shows the
 * first flash-call screen from the permission result, while earlier versions go straight there. A
 * failed flash call moves on to SMS verification, after SMS permissions where runtime permissions
 * apply. Completion marks the user registered, reports analytics and referrer data, shows the
 * success screen, and a two-second CountDownTimer then opens MainActivity. An SMS request made
 * before the service is bound waits in mGetSmsPending until onServiceBound.
 */
package at.teltetia.android.registration.ui.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import at.teltetia.android.R;
import at.teltetia.android.application.AstroChatApplication;
import at.teltetia.android.application.PreferencesManager;
import at.teltetia.android.registration.listener.RegistrationProgressListener;
import at.teltetia.android.registration.listener.RequestsProgressListener;
import at.teltetia.android.registration.ui.base.RegistrationBaseFragment;
import at.teltetia.android.registration.ui.fragment.RegistrationFailedFragment;
import at.teltetia.android.registration.ui.fragment.RegistrationFlashCallFragmentFirst;
import at.teltetia.android.registration.ui.fragment.RegistrationFlashCallFragmentSecond;
import at.teltetia.android.registration.ui.fragment.RegistrationSMSFragment;
import at.teltetia.android.registration.ui.fragment.RegistrationSuccessFragment;
import at.teltetia.android.ui.activity.MainActivity;
import at.teltetia.android.ui.base.BaseActivity;
import at.teltetia.android.ui.dialog.AllowPermissionDialog;
import at.teltetia.android.util.AstroChatUtils;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.yandex.metrica.YandexMetrica;

public class RegistrationActivity extends BaseActivity implements
        ActivityCompat.OnRequestPermissionsResultCallback, RegistrationProgressListener, RequestsProgressListener {
    private static final int TIMEOUT_DURATION = 2; // in seconds.
    /**
     * Request code for the app details settings screen; onActivityResult matches it to run the
     * phone state permission check again.
     */
    private static final int REQUEST_PERMISSION_SETTINGS = 500;

    private PreferencesManager mPreferencesManager;

    /**
     * Set true from onTick and false from onFinish; onPause uses it to decide whether a cancel is
     * needed.
     */
    private boolean mTimerRunning = false;
    /**
     * Set only by onRegistrationComplete; while false, the timer can finish without leaving
     * registration.
     */
    private boolean mGoToMain = false;
    /**
     * Remembers an SMS request made while requestHandlingService was still null, so onServiceBound
     * can send it later.
     */
    private boolean mGetSmsPending = false;
    /**
     * Runs TIMEOUT_DURATION * 1000 = 2000 ms with a tick every TIMEOUT_DURATION * 500 = 1000 ms;
     * ticks only mark the timer as running, and the finish either opens MainActivity or does
     * nothing.
     */
    private CountDownTimer mCountDownTimer = new CountDownTimer(TIMEOUT_DURATION * 1000, TIMEOUT_DURATION * 500) {
        @Override
        public void onTick(long millisUntilFinished) {
            mTimerRunning = true;
        }

        @Override
        public void onFinish() {
            mTimerRunning = false;
            if (mGoToMain) {
                finishAndLaunchMain();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_registration);
        assert getSupportActionBar() != null;
        getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_registration));

        // Every callback below reads preferences through this field, so it has to be set before
        // any of them can run.
        mPreferencesManager = PreferencesManager.getInstance(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }

        // From Android 6.0 READ_PHONE_STATE is granted at runtime, so the device id and the first
        // screen follow from the permission result rather than from here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissionsRequired = {Manifest.permission.READ_PHONE_STATE};
            checkOrRequestPermissions(permissionsRequired, 15);
        } else {
            // Before 6.0 the permission is granted at install, so the device id is stored and the
            // first screen shown at once.
            checkUserDeviceIdAndInit();
            showFragment(RegistrationFlashCallFragmentFirst.class.getSimpleName());
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Returning from app settings checks the permission again whatever resultCode says, since
        // the user may or may not have granted it there.
        switch (requestCode) {
            case REQUEST_PERMISSION_SETTINGS:
                String[] permissionsRequired = {Manifest.permission.READ_PHONE_STATE};
                checkOrRequestPermissions(permissionsRequired, 15);
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancelling stops a pending launch of MainActivity while this activity is not in front.
        if (mTimerRunning) {
            mCountDownTimer.cancel();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Method for displaying registration proper fragment
     *
     * @param fragmentTag - tag for a fragment that need to display.
     */
    private void showFragment(String fragmentTag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Tags are the fragments' simple class names; an unknown tag leaves fragment null, and
        // then nothing is committed.
        RegistrationBaseFragment fragment = null;

        switch (fragmentTag) {
            case "RegistrationFlashCallFragmentFirst":
                fragment = new RegistrationFlashCallFragmentFirst();
                break;
            case "RegistrationFlashCallFragmentSecond":
                fragment = new RegistrationFlashCallFragmentSecond();
                break;
            case "RegistrationSMSFragment":
                fragment = new RegistrationSMSFragment();
                break;
            case "RegistrationSuccessFragment":
                fragment = new RegistrationSuccessFragment();
                break;
            case "RegistrationFailedFragment":
                fragment = new RegistrationFailedFragment();
                break;
        }

        // A fragment already added under the same tag is removed in the same transaction before a
        // fresh instance replaces the container's content.
        Fragment oldFragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
        if (oldFragment != null) {
            transaction.remove(oldFragment);
        }
        if (fragment != null) {
            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            transaction.replace(R.id.fragment_container, fragment, fragmentTag);
            // commitAllowingStateLoss lets a callback arriving after onSaveInstanceState still
            // switch screens without an IllegalStateException, though the change may be lost if
            // the state is restored.
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Shows an dialog that the user must decide permissions
     */
    private void showPermissionDialog(String[] permissions) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        Bundle args = new Bundle();
        DialogFragment fragment = new AllowPermissionDialog();
        // The permissions go to AllowPermissionDialog under this argument key.
        args.putStringArray("AllowPermissionDialog.MISSING_PERMISSION_EXTRA", permissions);
        fragment.setArguments(args);
        // The dialog is added over android.R.id.content and put on the back stack, so Back removes
        // the dialog.
        fragmentTransaction.add(android.R.id.content, fragment).addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * Stores the device id if none is stored yet.
     */
    private void checkUserDeviceIdAndInit() {
        // An id already stored is kept; only an empty stored value is replaced by the current
        // device id.
        if (mPreferencesManager.getUserDeviceId().isEmpty()) {
            mPreferencesManager.setUserDeviceId(AstroChatUtils.getDeviceId(this));
        }
    }

    /**
     * Method for launching the Main screen of the application
     */
    private void finishAndLaunchMain() {
        Intent intent = new Intent(this, MainActivity.class);

        startActivity(intent);
        // Finishing removes registration from the task, so Back from MainActivity does not return
        // here.
        finish();
    }

    /**
     * Hides the soft input keyboard.
     */
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the decor view's window token, so no particular focused view is needed to hide the
        // keyboard.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    private void handlePermissionOrShowSMSFragment() {
        // On 6.0 and later the SMS permissions are requested first and the SMS screen follows from
        // the permission result; earlier versions show it directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissionsToCheck = {Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS};
            checkOrRequestPermissions(permissionsToCheck, 35);
        } else {
            showFragment(RegistrationSMSFragment.class.getSimpleName());
        }
    }

    /**
     * Method to start Permission settings screen
     */
    private void goToSettings() {
        // Opens this app's page in system settings; coming back lands in onActivityResult with
        // REQUEST_PERMISSION_SETTINGS.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, REQUEST_PERMISSION_SETTINGS);
    }

    /*
     * *************************************************************************************************
     * Implementation of Interfaces
     * *************************************************************************************************
     */

    /**
     * Init registration flow.
     */
    @Override
    public void onRegistrationInit() {

        showFragment(RegistrationFlashCallFragmentFirst.class.getSimpleName());
    }

    @Override
    public void onRegistrationCredentialsEntered() {
        // Sends the same request as onAuthenticationRequestSent.
        requestHandlingService.createAuthenticationRequest();
    }

    /**
     * Method which starts after the success of full user register
     */
    @Override
    public void onRegistrationComplete() {
        mCountDownTimer.start();

        // Stored before the requests below; afterwards onRegistrationFlowStartRequest skips
        // flash-call verification for this user.
        mPreferencesManager.setUserRegistered(true);

        // Send analytics from app.
        YandexMetrica.reportEvent("User registered", mPreferencesManager.getUserMsisdn());

        // Get stored install referrer
        String installReferrer = mPreferencesManager.getInstallReferrer();

        // Check if app was installed from Play store with Google Play services enabled
        if (AstroChatUtils.isPlayStoreApk(this) && AstroChatUtils.isGooglePlayServicesAvailable(this)) {

            // On a Play Store install with Play services, both follow-up requests may go out: one
            // for a non-empty install referrer and one for a non-empty CPA value.
            if (!installReferrer.isEmpty()) {
                // Send post back to multilevel service
                requestHandlingService.createMultilevelPostDataRequest();
            }
            // Get stored cpa value
            String cpaValue = mPreferencesManager.getCpaReferrer();

            if (!cpaValue.isEmpty()) {
                // Send post back to cpa service
                requestHandlingService.createCpaRequest();
            }

        } else {
            // If conditions([!isPlayStoreApk], [!isGooglePlayServicesAvailable]) are not satisfied

            // Get stored cpa value
            String cpaValue = mPreferencesManager.getCpaReferrer();

            // Outside that case a single value is logged, with the install referrer taking
            // priority: referrer empty and CPA "abc" logs "abc", and both empty logs an empty
            // string.
            String value = "";
            if (!installReferrer.isEmpty()) {
                value = installReferrer;
            } else if (!cpaValue.isEmpty()) {
                value = cpaValue;
            }

            // Post data to Answers.
            Answers.getInstance().logCustom(new CustomEvent("cea_event")
                    .putCustomAttribute("app_install_out_of_playstore_com.astro.chat", value));
        }

        // Broadcasts the initSocket action as an implicit intent, for whichever receiver is
        // registered for it.
        sendBroadcast(new Intent("at.teltetia.android.service.initSocket"));

        showFragment(RegistrationSuccessFragment.class.getSimpleName());

        // Must be true by the time the timer finishes, or onFinish does not open MainActivity.
        mGoToMain = true;

        // Cancel then start restarts the full 2000 ms countdown from this point, so the success
        // screen stays up about two seconds before MainActivity opens.
        mCountDownTimer.cancel();
        mCountDownTimer.start();

        hideSoftKeyboard();

        AstroChatApplication.getInstance().startSinchService();

        // Completion time in milliseconds since the epoch.
        mPreferencesManager.setRegistrationCompletedTimestamp(System.currentTimeMillis());
    }

    /**
     * Method for finishing Registration
     */
    @Override
    public void onRegistrationFinished() {
        // Opens MainActivity at once, without waiting for the timer.
        finishAndLaunchMain();
    }

    @Override
    public void onFlashCallFailed() {
        handlePermissionOrShowSMSFragment();
    }

    @Override
    public void onPhoneNumberEdit() {
        showFragment(RegistrationFlashCallFragmentFirst.class.getSimpleName());
    }

    @Override
    public void onMessageFail() {
        showFragment(RegistrationFailedFragment.class.getSimpleName());
    }

    @Override
    public void onMessageRetry() {

        handlePermissionOrShowSMSFragment();
    }

    @Override
    public void onFlashCallRequestSent() {
        requestHandlingService.initFlashCallVerification();
    }

    @Override
    public void onValidationFlashCallRequest(String flashCallCLI) {

    }

    @Override
    public void onAuthenticationRequestSent() {
        requestHandlingService.createAuthenticationRequest();
    }

    @Override
    public void onValidationSMSRequest(String smsVerificationCode) {
        requestHandlingService.validateBySMS(smsVerificationCode);
    }

    @Override
    public void onRegistrationFlowStartRequest() {
        showFragment(RegistrationFlashCallFragmentSecond.class.getSimpleName());
        // Flash-call verification starts only for a user not yet marked registered; a registered
        // user just sees the second flash-call screen.
        if (!mPreferencesManager.isUserRegistered()) {
            onFlashCallRequestSent();
        }
    }

    /**
     * Called in case server returns user already registered.
     */
    @Override
    public void onUserAlreadyRegistered() {
        // Reports the device id rather than the phone number, then runs the same completion path
        // as a new registration, including the two-second wait before MainActivity.
        YandexMetrica.reportEvent("Auto validation", mPreferencesManager.getUserDeviceId());
        onRegistrationComplete();
    }

    @Override
    public void onRegistrationSMSRequest() {
        // The service may not be bound yet; the request is then sent once it is.
        if (requestHandlingService == null) {
            mGetSmsPending = true;
        } else {
            requestHandlingService.getSms();
        }
    }

    @Override
    protected void onServiceBound() {
        // Sends the deferred SMS request once and clears the flag, so a later bind does not repeat
        // it.
        if (mGetSmsPending) {
            requestHandlingService.getSms();
            mGetSmsPending = false;
        }
    }

    @Override
    protected void handlePermissionResult(int requestCode, int permissionCheck) {
        switch (requestCode) {
            case PHONE_STATE_PERMISSION_REQUEST_CODE:
                // RESULT_OK shows the first screen, RESULT_CANCELED explains the permission in a
                // dialog, RESULT_SETTINGS opens app settings. Any other value does nothing.
                if (permissionCheck == RESULT_OK) {

                    checkUserDeviceIdAndInit();
                    showFragment(RegistrationFlashCallFragmentFirst.class.getSimpleName());

                } else if (permissionCheck == RESULT_CANCELED) {

                    // Show DialogWindow with information about app work
                    showPermissionDialog(new String[]{Manifest.permission.READ_PHONE_STATE});

                } else if (permissionCheck == RESULT_SETTINGS) {

                    // Start Settings and go to application Permissions
                    goToSettings();
                }
                break;
            // The SMS screen is shown whatever permissionCheck holds, granted or not.
            case SMS_PERMISSION_REQUEST_CODE:
                showFragment(RegistrationSMSFragment.class.getSimpleName());
                break;
        }
    }

    @Override
    protected void onNetworkStateChanged(boolean isConnected) {
        // Only a lost connection is reported; regaining it shows nothing.
        if (!isConnected) {
            Toast.makeText(this, R.string.no_internet_connection_warning, Toast.LENGTH_LONG).show();
        }
    }
}
