/*
 * Tests the call confirmation dialog shown when a contact is tapped in calls mode.
 * pickContactToCall registers the app, sets calls mode and a credit balance, stores one contact,
 * taps its row in StartChatActivity and waits until the talk-time text leaves its calculating
 * state. The tests then check what the dialog shows and what the dial button starts. The expected
 * figures go with the rate of 12 passed to SinchService: 100 credits show 8 minutes, and 11
 * credits are too few for one minute.
 */
package at.teltetia.android.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import at.teltetia.android.AppHost;
import at.teltetia.android.R;
import at.teltetia.android.application.PreferencesManager;
import at.teltetia.android.data.Contact;
import at.teltetia.android.db.database.AstroDBOperations;
import at.teltetia.android.service.SinchService;
import at.teltetia.android.ui.activity.DialerActivity;
import at.teltetia.android.ui.activity.StartChatActivity;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallContactDialogFragmentTest {

    private Application app;
    private StartChatActivity activity;

    private AlertDialog pickContactToCall(int credits) throws Exception {
        app = AppHost.bindServices();
        AppHost.registerThisApp("0043664" + (1000000 + new Random().nextInt(8999999)));
        PreferencesManager preferences = PreferencesManager.getInstance(app);
        preferences.setCallsDrawerItemPressed(true);
        preferences.setFirstContactsSyncCompleted(true);
        preferences.setUserCredits(credits);
        Contact contact = new Contact();
        contact.name = "Berta";
        contact.msisdn = "0043664" + (1000000 + new Random().nextInt(8999999));
        // The local number drops the first four characters and prepends 0: 00436641234567 becomes
        // 06641234567.
        contact.contactNumber = "0" + contact.msisdn.substring(4);
        AstroDBOperations.insertAstroContact(app, contact);

        activity = Robolectric.buildActivity(StartChatActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Header views come before the contact rows, so the wait is for a child past them, and the
        // first such child is clicked.
        AppHost.idleUntil(() -> list.getChildCount() > list.getHeaderViewsCount(), 5000);
        int row = list.getHeaderViewsCount();
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        CallContactDialogFragment fragment = (CallContactDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(CallContactDialogFragment.DIALOG_TAG);
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        TextView timeLeft = (TextView) dialog.findViewById(R.id.time_left_text);
        String calculating = activity.getString(R.string.dialog_call_contact_calculating_call_cost);
        // The cost is worked out after the dialog opens; until then the text shows the calculating
        // string.
        AppHost.idleUntil(() -> !timeLeft.getText().toString().equals(calculating), 10000);
        return dialog;
    }

    @Test
    public void contactInCallsModeShowsTalkTimeAndDialStartsTheCall() throws Exception {
        AlertDialog dialog = pickContactToCall(100);

        assertEquals("Estimated talk time: 8 min",
                ((TextView) dialog.findViewById(R.id.time_left_text)).getText().toString());
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Intent service;
        // Other services may have started too, so recorded starts are skipped until SinchService's
        // is found.
        do {
            service = shadowOf(app).getNextStartedService();
        } while (service != null && !SinchService.class.getName().equals(service.getComponent().getClassName()));
        assertNotNull(service);
        assertEquals("com.astro.chat.application.START_FOREGROUND", service.getAction());
        // The service gets the rate and the contact with a foreground-start action, and
        // DialerActivity opens as well.
        assertEquals(12, service.getIntExtra(SinchService.CALLRATEINFO_EXTRA, -1));
        assertEquals("Berta", ((Contact) service.getParcelableExtra(SinchService.CONTACT_EXTRA)).name);
        Intent dialer = shadowOf(activity).getNextStartedActivity();
        assertEquals(DialerActivity.class.getName(), dialer.getComponent().getClassName());
    }

    @Test
    public void tooFewCreditsForOneMinuteKeepDialDisabled() throws Exception {
        AlertDialog dialog = pickContactToCall(11);

        assertEquals(activity.getString(R.string.toast_not_enough_credits_to_make_call),
                ((TextView) dialog.findViewById(R.id.time_left_text)).getText().toString());
        // With too few credits the dial button stays disabled and no activity is started.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aNativeCallOnThePhoneKeepsTheAppFromCalling() throws Exception {
        AlertDialog dialog = pickContactToCall(100);
        // The call service watches the phone's own calls
        Robolectric.buildService(SinchService.class).create();
        // Robolectric's TelephonyManager shadow now reports an off-hook call, which the created
        // SinchService can see.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // Dialing during that call shows the ongoing-call toast and opens no dialer.
        assertEquals(activity.getString(R.string.notifiation_ongoing_native_call), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
