/*
 * Drives the number registration screen against the stub server. enterNumberAndConfirm answers the
 * phone-state permission request, types a random national number and accepts the confirmation
 * dialog. A number with prefix 0664 is expected to pass the flash call, show the success fragment
 * and open the main activity once. A number with prefix 0610 is expected to fail the flash call
 * and lead to the SMS screen, which waits for the code the stub sends. That code then either
 * arrives as an incoming SMS broadcast or is typed wrong.
 */
package at.teltetia.android.registration.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import at.teltetia.android.AppHost;
import at.teltetia.android.R;
import at.teltetia.android.application.PreferencesManager;
import at.teltetia.android.registration.ui.fragment.RegistrationFailedFragment;
import at.teltetia.android.registration.ui.fragment.RegistrationSMSFragment;
import at.teltetia.android.registration.ui.fragment.RegistrationSuccessFragment;
import at.teltetia.android.ui.activity.MainActivity;

import java.time.Duration;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {

    private Application app;
    private PreferencesManager preferences;
    private String national;
    /**
     * Set by enterNumberAndConfirm, which each test reaches. tearDown takes it through pause, stop
     * and destroy.
     */
    private ActivityController<RegistrationActivity> controller;

    @Before
    public void setUp() throws Exception {
        preferences = AppHost.freshPreferences();
        app = AppHost.bindServices();
        // The SIM country is set before the activity starts, since the national number is read
        // against it.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("at");
        // This gives 0664 plus seven digits, e.g. 06641234567.
        national = "0664" + (1000000 + new Random().nextInt(9000000));
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private RegistrationActivity enterNumberAndConfirm() {
        controller = Robolectric.buildActivity(RegistrationActivity.class).setup();
        RegistrationActivity activity = controller.get();
        // On setup the activity's first request must be READ_PHONE_STATE. The grant is recorded
        // and the result is delivered by hand, because the shadow does not answer the request.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Posted work is run after each step so that the next view or dialog lookup sees its
        // result.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.registration_new_code_editText)).setText(national);
        activity.findViewById(R.id.registration_new_proceed_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void flashCallRegistersANewNumberAndOpensMain() throws Exception {
        // Installed from the Play Store by a friend's invitation
        AppHost.playStorePhone();
        // The inviter shares the user's seven digits under 0043676, so it is a different number.
        String inviter = "0043676" + national.substring(4);
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "referrer=astrochat_" + inviter));
        RegistrationActivity activity = enterNumberAndConfirm();
        // Drops the leading 0 and prepends 0043, so 06641234567 becomes 00436641234567.
        String msisdn = "0043" + national.substring(1);
        assertEquals(msisdn, preferences.getUserMsisdn());

        assertTrue(AppHost.idleUntil(() -> {
            // Each poll also advances the main looper one second, so delayed steps of the
            // verification run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !preferences.getAuthToken().isEmpty();
        }, 10000));
        assertTrue(preferences.isUserRegistered());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment(activity) instanceof RegistrationSuccessFragment);

        // Moves the clock 3 s so that the delayed start of the main activity happens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Intent again = shadowOf(activity).getNextStartedActivity();
        // A second start, if any, must name another component, so the main activity is started
        // only once.
        assertNotEquals(next.getComponent(), again == null ? null : again.getComponent()); // opened once, not twice
        assertTrue(activity.isFinishing());
        // The invitation is posted back at registration
        assertTrue(AppHost.idleUntil(() -> referrersOnServer(msisdn).contains(inviter), 10000));
    }

    private static String referrersOnServer(String msisdn) {
        try {
            return AppHost.http("GET", "/stub/users/" + msisdn, null, null).getJSONArray("referrers").toString();
        } catch (Exception e) {
            // Returns "" while the user is not on the server yet, so the poll keeps going.
            return "";
        }
    }

    /** A number the flash call cannot reach: the failure dialog, then the SMS screen, which asks for a code. */
    private RegistrationActivity reachSmsScreen() throws Exception {
        // Keeps the seven digits but replaces the prefix with 0610, e.g. 06641234567 becomes
        // 06101234567.
        national = "0610" + national.substring(4);
        // SMS permissions are granted beforehand, so the SMS screen needs no request.
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS);
        RegistrationActivity activity = enterNumberAndConfirm();
        // The failure dialog appears only after the flash call fails, so it is polled for up to
        // 5000.
        assertTrue(AppHost.idleUntil(() -> ShadowAlertDialog.getLatestDialog() != null
                && ShadowAlertDialog.getLatestDialog().isShowing(), 5000));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment(activity) instanceof RegistrationSMSFragment);
        String msisdn = preferences.getUserMsisdn();
        // Waits until the stub has sent the SMS to the stored number.
        assertTrue(AppHost.idleUntil(() -> sms(msisdn) != null, 5000));
        return activity;
    }

    private static Fragment fragment(RegistrationActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String sms(String msisdn) {
        try {
            return AppHost.lastSmsTo(msisdn);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void failedFlashCallFallsBackToTheCodeFromTheIncomingSms() throws Exception {
        RegistrationActivity activity = reachSmsScreen();
        String text = sms(preferences.getUserMsisdn());
        // getSmsPdu is given a null service centre and a fixed sender, with the stub's SMS text as
        // the body.
        byte[] tpdu = SmsMessage.getSmsPdu(1, SmsManager.STATUS_ON_ICC_READ, null, "+4311111", text,
                System.currentTimeMillis()).encodedMessage;
        byte[] pdu = new byte[tpdu.length + 1]; // a received PDU starts with the (empty) service centre
        System.arraycopy(tpdu, 0, pdu, 1, tpdu.length);
        Intent received = new Intent("android.provider.Telephony.SMS_RECEIVED");
        received.putExtra("pdus", new Object[]{pdu});
        // The intent carries pdus and format as the platform broadcast does, so the app's receiver
        // can parse it.
        received.putExtra("format", "3gpp");
        app.sendBroadcast(received);

        assertTrue(AppHost.idleUntil(() -> !preferences.getAuthToken().isEmpty(), 10000));
        assertTrue(preferences.isUserRegistered());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment(activity) instanceof RegistrationSuccessFragment);
    }

    @Test
    public void wrongTypedSmsCodeShowsTheFailedScreen() throws Exception {
        RegistrationActivity activity = reachSmsScreen();
        // Keeps only the digits of the SMS text.
        String code = sms(preferences.getUserMsisdn()).replaceAll("[^0-9]", "");
        ((EditText) activity.findViewById(R.id.registration_sms_code_editTxt)).setText(code.equals("1111") ? "2222" : "1111");
        activity.findViewById(R.id.verify_pin_btn).performClick();

        assertTrue(AppHost.idleUntil(() -> fragment(activity) instanceof RegistrationFailedFragment, 10000));
        // A wrong code must leave the user unregistered and without an auth token.
        assertFalse(preferences.isUserRegistered());
        assertTrue(preferences.getAuthToken().isEmpty());
    }
}
