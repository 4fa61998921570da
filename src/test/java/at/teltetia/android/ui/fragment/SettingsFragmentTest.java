/*
 * Opens the settings tab with the bot already set up, then checks that the switches write their
 * values and that an emptied user name resets the bot. openSettings fills in the bot's profile
 * before the tab opens, so the fields start with known values. The name test switches to the chats
 * tab and polls until the bot's texts show that it started over. The sync test checks the
 * manual-sync flag, the disabled text view and the recorded sync request.
 */
package at.teltetia.android.ui.fragment;

import static at.teltetia.android.application.ChatBotManagerTest.lastText;
import static at.teltetia.android.application.ChatBotManagerTest.startAppWithBot;
import static at.teltetia.android.application.ChatBotManagerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import at.teltetia.android.R;
import at.teltetia.android.application.ChatBotManager;
import at.teltetia.android.application.PreferencesManager;
import at.teltetia.android.syncadapter.AuthenticationService;
import at.teltetia.android.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * Shared setup: starts the app with the bot, gives it a name, birthday, zodiac and daily
     * prediction, and fails at once if the settings tab shows a different fragment.
     */
    private static MainActivity openSettings() throws Exception {
        MainActivity main = startAppWithBot();
        ChatBotManager bot = ChatBotManager.getInstance();
        bot.setBotClientUsername("Anna");
        bot.setBotClientBirthday("07-30-1990");
        bot.setBotClientZodiac("leo");
        bot.setBotDailyPredictionEnabled(true);
        // With HOROSCOPE_ENABLED as the last state, the horoscope switch opens checked.
        bot.setBotLastState(ChatBotManager.HOROSCOPE_ENABLED);
        main.findViewById(R.id.main_tab_settings).performClick();
        // Idling commits the tab's fragment transaction, so the fragment lookup below can find it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof SettingsFragment);
        return main;
    }

    @Test
    public void switchesAreStoredAndClearingTheNameRestartsTheBot() throws Exception {
        MainActivity main = openSettings();
        ChatBotManager bot = ChatBotManager.getInstance();
        PreferencesManager preferences = PreferencesManager.getInstance(main);
        EditText name = main.findViewById(R.id.settings_username_editext);
        assertEquals("Anna", name.getText().toString());
        Switch horoscope = main.findViewById(R.id.settings_horoscope_notification_switch);
        assertTrue(horoscope.isChecked());
        // The notification default is not set here, so the test keeps the current value and
        // expects the click to invert it.
        boolean notifications = preferences.isNotificationEnabled();

        horoscope.performClick();
        ((Switch) main.findViewById(R.id.settings_notifications_switch)).performClick();
        assertFalse(bot.isBotDailyPredictionEnabled());
        // The first element of the last-state pair must change to HOROSCOPE_DISABLED once the
        // switch is clicked.
        assertEquals(ChatBotManager.HOROSCOPE_DISABLED, bot.getBotLastState().first);
        assertEquals(!notifications, preferences.isNotificationEnabled());

        name.setText("");
        // An editor action submits the empty name the way the keyboard's Next key would.
        name.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        main.findViewById(R.id.main_tab_chats).performClick();
        // Polls until lastText(0) asks for the name and lastText(1) is the force-restart message.
        assertTrue(waitFor(() -> lastText(0).contains("What is your name?")
                && lastText(1).equals(main.getString(R.string.bot_manager_force_restart_message))));
        // The bot goes back to its username step and clears the stored name and zodiac.
        assertEquals("username_create", bot.getBotLastState().first);
        assertEquals("", bot.getBotClientUsername());
        assertEquals("", bot.getBotClientZodiac());
    }

    @Test
    public void syncContactsAsksTheSystemForAManualSync() throws Exception {
        MainActivity main = openSettings();
        TextView sync = main.findViewById(R.id.settings_sync_contacts_textview);

        sync.performClick();
        assertTrue(PreferencesManager.getInstance(main).shouldSyncContactsManually());
        assertFalse(sync.isEnabled());
        // Exactly one sync request is recorded on the contacts authority for the app's account.
        assertEquals(1, ShadowContentResolver.getStatus(
                AuthenticationService.getAccount("AstroChat", "at.teltetia.android.contacts"), "com.android.contacts").syncRequests);
    }
}
