/*
 * Checks the in-call screen together with SinchService, started with the intent the dial pad
 * sends. placeCall binds services, registers this app, starts SinchService with the rate, credit
 * and contact extras, and then builds DialerActivity for the same contact. It also sets the app,
 * service and msisdn fields the tests read later. Button taps on the screen start the service with
 * a control intent, which deliverControl hands to the already running service controller. The
 * tests advance the main looper's clock past the answer delay and the end of the credit allowance,
 * then read the call record and ongoing-call state from the database.
 */
package at.teltetia.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.TextView;

import at.teltetia.android.AppHost;
import at.teltetia.android.R;
import at.teltetia.android.data.CallRateInfo;
import at.teltetia.android.data.Contact;
import at.teltetia.android.data.PhoneCall;
import at.teltetia.android.db.query.AstroQueries;
import at.teltetia.android.service.SinchService;

import com.sinch.android.rtc.calling.Call;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class DialerActivityTest {

    /**
     * Set by placeCall; the tests use these fields only after calling it.
     */
    private Application app;
    private ServiceController<SinchService> service;
    private String msisdn;

    /** The call as DialPadActivity and CallUtils place it: SinchService started, then the in-call screen. */
    private DialerActivity placeCall(int credits, int rate) throws Exception {
        app = AppHost.bindServices();
        AppHost.registerThisApp("0043664" + (1000000 + new Random().nextInt(8999999)));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The warning sound of the last minute, as a phone would play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName()
                + "/" + R.raw.snd_warning_nocredits), new ShadowMediaPlayer.MediaInfo(500, 0));
        msisdn = "0043664" + (1000000 + new Random().nextInt(8999999));
        Contact contact = new Contact();
        contact.name = "Anna";
        contact.msisdn = msisdn;
        CallRateInfo callRateInfo = new CallRateInfo();
        callRateInfo.rate = rate;
        callRateInfo.country = "43";
        callRateInfo.type = "MOBILE";

        Intent start = new Intent(app, SinchService.class).setAction("com.astro.chat.application.START_FOREGROUND")
                .putExtra(SinchService.CALLRATEINFO_EXTRA, rate)
                .putExtra(SinchService.CREDITS_EXTRA, credits)
                .putExtra(SinchService.CONTACT_EXTRA, contact);
        // This first start uses start id 1; deliverControl later uses 2 for the same service
        // instance.
        service = Robolectric.buildService(SinchService.class, start).create().startCommand(0, 1);
        Intent screen = new Intent(app, DialerActivity.class).putExtra("extraContact", contact)
                .putExtra("callRateInfo", callRateInfo);
        return Robolectric.buildActivity(DialerActivity.class, screen).setup().get();
    }

    /** Hands the control the screen sent on to the running service, as Android would. */
    private void deliverControl() {
        Intent control;
        do {
            control = shadowOf(app).getNextStartedService();
        } while (control.getAction() == null || !control.getAction().startsWith("com.astro.chat.application."));
        // Robolectric only records started services, so the control is handed to the existing
        // service by hand, and the main looper is idled to run what it posts.
        service.withIntent(control).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void answeredCallIsControlledCountsDownAndIsCutWhenCreditsRunOut() throws Exception {
        DialerActivity activity = placeCall(24, 12);
        assertEquals("Anna", ((TextView) activity.findViewById(R.id.dialer_contact_name)).getText().toString());
        // The ringback tone waits two seconds without holding up the main thread.
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());

        // Advancing one second past the answer delay puts the call on-going and plays one ringback
        // tone. One second of the two-minute allowance is then used, hence "01:59".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Call.ANSWER_DELAY_MS + 1000));
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(activity.getString(R.string.call_notification_on_going_call),
                ((TextView) activity.findViewById(R.id.dialer_call_status)).getText().toString());
        assertEquals("01:59", ((TextView) activity.findViewById(R.id.dialer_time_left)).getText().toString());

        activity.findViewById(R.id.dialer_mute_button).performClick();
        deliverControl();
        // The mute state is checked both on the button's drawable resource and in the ongoing-call
        // row, so the screen and the stored call must both change.
        assertEquals(R.drawable.call_btn_mutemic_active, shadowOf(((ImageButton) activity
                .findViewById(R.id.dialer_mute_button)).getDrawable()).getCreatedFromResId());
        assertTrue(AstroQueries.fetchOngoingCall(app).isMuteOn());

        // 24 credits at 12 a minute: the call is cut two minutes after it was answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        // 120 seconds after the answer the allowance is used up. The screen finishes, the ongoing
        // call is cleared, and one history row with 120000 ms is written together with a
        // per-number aggregation.
        assertTrue(activity.isFinishing());
        assertNull(AstroQueries.fetchOngoingCall(app));
        ArrayList<PhoneCall> calls = AstroQueries.queryPhoneCallHistory(app, msisdn);
        assertEquals(1, calls.size());
        assertEquals(120000, calls.get(0).duration);
        assertNotNull(AstroQueries.queryPhoneCallAggregationByMsisdn(app, msisdn));
    }

    @Test
    public void hangUpBeforeTheAnswerWritesTheCallWithoutDuration() throws Exception {
        DialerActivity activity = placeCall(100, 12);
        // Hang-up comes before the answer delay has passed, so the call never goes on-going.
        activity.findViewById(R.id.dialer_hangup_button).performClick();
        deliverControl();

        assertTrue(activity.isFinishing());
        // Advancing by the answer delay after hang-up shows the pending ringback was dropped: no
        // tone plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Call.ANSWER_DELAY_MS));
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
        ArrayList<PhoneCall> calls = AstroQueries.queryPhoneCallHistory(app, msisdn);
        assertEquals(1, calls.size());
        // A call that was never answered is stored with duration 0 and marked outgoing.
        assertEquals(0, calls.get(0).duration);
        assertFalse(calls.get(0).incoming);
    }
}
