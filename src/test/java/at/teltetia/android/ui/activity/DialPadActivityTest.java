/*
 * Checks the dial pad: the typed digits, the per-minute rate and remaining minutes it shows, and
 * what pressing dial does with enough and with too few credits. openAndDial registers this app
 * under a fresh number, grants the microphone permission, types each digit by pressing its key,
 * and waits for a rate to appear. Each test sets the credit balance before calling it. With
 * credits to spare, dialing starts SinchService with the rate, credits and contact and opens the
 * in-call screen. With too few, a dialog opens instead and no screen starts.
 */
package at.teltetia.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import at.teltetia.android.AppHost;
import at.teltetia.android.R;
import at.teltetia.android.application.PreferencesManager;
import at.teltetia.android.data.CallRateInfo;
import at.teltetia.android.data.Contact;
import at.teltetia.android.db.query.AstroQueries;
import at.teltetia.android.service.SinchService;
import at.teltetia.android.view.DialpadImageButton;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialPadActivityTest {

    /**
     * Indexed by digit value, so KEYS[5] is R.id.five; the array order must stay zero through
     * nine.
     */
    private static final int[] KEYS = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four,
            R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine};

    private DialPadActivity openAndDial(Application app, String digits) throws Exception {
        // nextInt(8999999) gives 0 to 8999998, so the suffix runs from 1000000 to 9999998 and
        // always has seven digits.
        AppHost.registerThisApp("0043664" + (1000000 + new Random().nextInt(8999999)));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        DialPadActivity activity = Robolectric.buildActivity(DialPadActivity.class).setup().get();
        for (char digit : digits.toCharArray()) {
            // digit - '0' turns the character into its index, e.g. '6' gives 6; a non-digit in the
            // string would fall outside the array.
            DialpadImageButton key = (DialpadImageButton) activity.findViewById(KEYS[digit - '0']);
            // Pressing and releasing must switch the key's background state drawable; the
            // assertion fails for a key with no pressed look.
            key.setPressed(true);
            Drawable pressed = key.getBackground().getCurrent();
            key.setPressed(false);
            assertNotSame(pressed, key.getBackground().getCurrent());
        }
        TextView charge = (TextView) activity.findViewById(R.id.charge_text);
        // The charge text is filled only once a rate for the typed number is known, so the helper
        // waits up to ten seconds for it before returning.
        AppHost.idleUntil(() -> charge.getText().length() > 0, 10000);
        return activity;
    }

    @Test
    public void typedNumberShowsRateAndMinutesAndDialStartsTheCall() throws Exception {
        Application app = AppHost.bindServices();
        PreferencesManager.getInstance(app).setUserCredits(100);
        DialPadActivity activity = openAndDial(app, "06641234567");

        assertEquals("06641234567", ((TextView) activity.findViewById(R.id.digits)).getText().toString());
        assertEquals("12 credits/min", ((TextView) activity.findViewById(R.id.charge_text)).getText().toString());
        // 100 credits at 12 a minute give 100 / 12 = 8.33, shown as 8 whole minutes.
        assertEquals("8 min", ((TextView) activity.findViewById(R.id.time_remains)).getText().toString());
        // The rates table fetched here answers the contact call path for a fixed line too.
        assertEquals(5, AstroQueries.getCallRateInfo(app, "004315123456").rate);

        assertTrue(activity.findViewById(R.id.dialBtn).isEnabled());
        activity.findViewById(R.id.dialBtn).performClick();

        Intent service;
        // Other services may have been started earlier, so started services are taken from the
        // queue until one for SinchService turns up, or the queue runs out and service is null.
        do {
            service = shadowOf(app).getNextStartedService();
        } while (service != null && !SinchService.class.getName().equals(service.getComponent().getClassName()));
        assertNotNull(service);
        assertEquals("com.astro.chat.application.START_FOREGROUND", service.getAction());
        assertEquals(12, service.getIntExtra(SinchService.CALLRATEINFO_EXTRA, -1));
        assertEquals(100, service.getIntExtra(SinchService.CREDITS_EXTRA, -1));
        // The typed 06641234567 reaches the service as 00436641234567, its leading 0 replaced by
        // 0043.
        assertEquals("00436641234567", ((Contact) service.getParcelableExtra(SinchService.CONTACT_EXTRA)).msisdn);

        Intent dialer = shadowOf(activity).getNextStartedActivity();
        assertEquals(DialerActivity.class.getName(), dialer.getComponent().getClassName());
        assertEquals(12, ((CallRateInfo) dialer.getParcelableExtra("callRateInfo")).rate);
    }

    @Test
    public void creditsThatFellBelowOneMinuteOpenTheNotEnoughCreditsDialog() throws Exception {
        Application app = AppHost.bindServices();
        PreferencesManager.getInstance(app).setUserCredits(30);
        DialPadActivity activity = openAndDial(app, "06641234567");
        // 30 credits at 12 a minute give 2.5, shown as 2 min.
        assertEquals("2 min", ((TextView) activity.findViewById(R.id.time_remains)).getText().toString());

        // The balance drops to 5, below the 12 that one minute costs, after the screen has already
        // shown its minutes, so the check at dial time must use the current balance.
        PreferencesManager.getInstance(app).setUserCredits(5);
        activity.findViewById(R.id.dialBtn).performClick();
        // The dialog fragment is committed through the main looper, so the looper is idled before
        // the lookup.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("NotEnoughCallCreditsDialogFragment"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
