/*
 * Checks that the contacts sync adapter starts the horoscope service on the first sync of a day
 * and not on later ones, and that the service then posts the prediction into the bot chat. Before
 * each test the default time zone is shifted so the local clock reads about 14:00, and it is
 * restored afterwards. Each test sets the bot up through ChatBotManager as a Leo with daily
 * predictions on and last predicted a day ago. Services started while the app launched are drained
 * first, so only those the sync starts are inspected.
 */
package at.teltetia.android.service;

import static at.teltetia.android.application.ChatBotManagerTest.lastText;
import static at.teltetia.android.application.ChatBotManagerTest.startAppWithBot;
import static at.teltetia.android.application.ChatBotManagerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import at.teltetia.android.application.ChatBotManager;
import at.teltetia.android.application.PreferencesManager;
import at.teltetia.android.syncadapter.SyncAdapter;
import at.teltetia.android.ui.activity.MainActivity;
import at.teltetia.android.util.DateTimeUtils;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HoroscopeIntentServiceTest {

    /**
     * Captured when the test instance is built, before afternoon changes it, so restoreZone can
     * put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    /** The phone's clock reads about 14:00, after the daily horoscope hour. */
    @Before
    public void afternoon() {
        // Picks the whole-hour offset from -12 to 11 that moves the UTC hour to 14. For example,
        // at 20:00 UTC, floorMod(14 - 20 + 12, 24) - 12 = -6, which gives GMT-06:00.
        int offset = Math.floorMod(14 - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
        // %+03d always writes a sign and at least two digits, so -6 becomes "-06" and the id reads
        // GMT-06:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** The bot's dialogue was finished yesterday: a Leo with the daily horoscope on. */
    private static MainActivity leoWithDailyHoroscope() throws Exception {
        MainActivity main = startAppWithBot();
        ChatBotManager bot = ChatBotManager.getInstance();
        bot.setBotClientUsername("Anna");
        bot.setBotClientZodiac("leo");
        bot.setBotDailyPredictionEnabled(true);
        bot.setBotLastState(ChatBotManager.HOROSCOPE_ENABLED);
        // One day ago (86400000 ms), so today's prediction is still due.
        bot.setLastHoroscopePrediction(System.currentTimeMillis() - 86400000L);
        // Each call removes one started-service entry, so the loop ends once the record is empty.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // the services the launcher started
        }
        return main;
    }

    private static Intent syncAndTakeStartedService() {
        // The contacts sync ran a moment ago, so this run only checks the daily horoscope
        PreferencesManager.getInstance(RuntimeEnvironment.getApplication()).setSyncContactsLastRun(System.currentTimeMillis());
        // Runs the sync directly, as the system would, with empty extras.
        new SyncAdapter(RuntimeEnvironment.getApplication(), true).onPerformSync(
                new Account("AstroChat", "at.teltetia.android.contacts"), new Bundle(), "com.android.contacts",
                null, new SyncResult());
        return nextHoroscopeService();
    }

    /**
     * Skips started services of other classes and returns null when none of them is the horoscope
     * service.
     */
    private static Intent nextHoroscopeService() {
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (started != null && !started.getComponent().getClassName().equals(HoroscopeIntentService.class.getName()));
        return started;
    }

    @Test
    public void firstSyncOfTheDayPostsTodaysHoroscopeIntoTheBotChat() throws Exception {
        leoWithDailyHoroscope();
        ChatBotManager bot = ChatBotManager.getInstance();
        // Starts the counter at a non-zero value, so the reset to 0 by the sync can be seen.
        bot.setBotTotalRequests(15);

        Intent service = syncAndTakeStartedService();
        assertEquals(HoroscopeIntentService.ACTION_INSTANT_PREDICTION, service.getAction());
        // The sync reset the request counter before the horoscope service has even run.
        assertEquals(0, bot.getBotTotalRequests());
        Robolectric.buildService(HoroscopeIntentService.class, service).create().startCommand(0, 1);

        // Polled because the prediction is posted asynchronously. The line starts with the sign's
        // name and today's UTC date.
        assertTrue(waitFor(() -> lastText(0).startsWith("Leo, " + LocalDate.now(ZoneOffset.UTC) + ": ")));
        assertEquals(DateTimeUtils.getPredictionDate("today"), lastText(1));
    }

    @Test
    public void laterSyncsTheSameDayStartNothing() throws Exception {
        leoWithDailyHoroscope();
        // Records a prediction made just now, so today's is already done.
        ChatBotManager.getInstance().setLastHoroscopePrediction(System.currentTimeMillis());

        assertNull(syncAndTakeStartedService());
    }
}
