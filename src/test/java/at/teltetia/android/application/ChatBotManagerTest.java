/*
 * Tests the bot chat end to end against the app's own storage. startAppWithBot registers a new
 * user with a random number, opens the launcher screen and sends a syncFinished broadcast so the
 * bot greets. openBotChat taps the first conversation row, and send types into the chat. Results
 * are read back from the stored chat history of the bot's conversation through lastText, and
 * polled by waitFor, which advances the main looper's fake clock. The tests cover the name and
 * birthday dialogue, the yes/no confirmation of an unsure name, a forced restart, and the reply
 * once the request count is set to 15.
 */
package at.teltetia.android.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.support.v4.app.ListFragment;
import android.widget.EditText;
import android.widget.ListView;

import at.teltetia.android.AppHost;
import at.teltetia.android.R;
import at.teltetia.android.data.Message;
import at.teltetia.android.db.query.AstroQueries;
import at.teltetia.android.ui.activity.ChatActivity;
import at.teltetia.android.ui.activity.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChatBotManagerTest {

    /** A new user on the launcher screen whose first contacts sync has made the bot greet. */
    public static MainActivity startAppWithBot() throws Exception {
        // 1000000 + nextInt(9000000) lies in 1000000..9999999, so the suffix always has seven
        // digits, e.g. 00436641234567.
        AppHost.registerThisApp("0043664" + (1000000 + new Random().nextInt(9000000)));
        Application app = AppHost.bindServices();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        app.sendBroadcast(new Intent("syncFinished"));
        // The greeting is checked in stored history, not on a view, so it passes before any chat
        // screen exists.
        assertTrue(waitFor(() -> lastText(0).contains("What is your name?")));
        return main;
    }

    /** Runs the main thread, its clock moving on for the bot's delayed replies, until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition) {
        // There are at most 40 rounds of 500 ms looper time plus a host idle of 250. A condition
        // that never holds returns false after 20 s of fake looper time.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // The condition is checked only after an advance, so even one that already holds costs
            // one round.
            if (condition.getAsBoolean()) {
                return true;
            }
            AppHost.idleFor(250);
        }
        return false;
    }

    /** The text of the bot chat's message that many from the end ("" if there is none). */
    public static String lastText(int fromEnd) {
        ArrayList<Message> history = AstroQueries.queryChatHistory(AstroChatApplication.getInstance(),
                ChatBotManager.getInstance().getBotConversationId());
        // fromEnd 0 is the newest message. With 3 messages, fromEnd 1 gives index 1, and fromEnd 3
        // or more gives "".
        return history.size() <= fromEnd ? "" : history.get(history.size() - 1 - fromEnd).text;
    }

    /** Taps the first row of the conversation list, where the bot stands. */
    public static ChatActivity openBotChat(MainActivity main) {
        ListView list = ((ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container)).getListView();
        // The bot row may be added asynchronously, so the list is polled until it has a row.
        assertTrue(waitFor(() -> list.getCount() > 0));
        // Row 0 is built straight from the adapter so that performItemClick gets a view with its
        // position and id.
        View row = list.getAdapter().getView(0, null, list);
        list.performItemClick(row, 0, list.getItemIdAtPosition(0));
        // Under Robolectric the click only records the started intent, so the chat activity is
        // built from that intent and set up by hand.
        return Robolectric.buildActivity(ChatActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Returns right after the click, so callers poll with waitFor for the bot's answer.
     */
    public static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.activity_chat_editText)).setText(text);
        chat.findViewById(R.id.activity_chat_send_button).performClick();
    }

    @Test
    public void newUserTellsNameAndBirthdayAndGetsTheDailyHoroscope() throws Exception {
        ChatActivity chat = openBotChat(startAppWithBot());
        ChatBotManager bot = ChatBotManager.getInstance();

        send(chat, "Anna");
        assertTrue(waitFor(() -> lastText(0).equals("Nice to meet you, Anna! When is your birthday?")));
        assertEquals("birthday", bot.getBotLastState().first);
        // The date is month-day-year, and the bot is expected to derive the sign "leo" from it.
        send(chat, "07-30-1990");
        assertTrue(waitFor(() -> lastText(0).contains("you are Leo!")));
        assertEquals("leo", bot.getBotClientZodiac());
        send(chat, "yes");
        // After "yes" the three newest messages are expected to be the heading at 2, the horoscope
        // starting "Leo, " at 1, and a note about daily horoscopes at 0.
        assertTrue(waitFor(() -> lastText(1).startsWith("Leo, ")));
        assertEquals("Here is your horoscope for today:", lastText(2));
        assertTrue(lastText(0).contains("daily horoscope") || lastText(0).contains("every day"));
        assertTrue(bot.isBotDailyPredictionEnabled());
        assertEquals("horoscope_enabled", bot.getBotLastState().first);
        assertTrue(bot.hasDailyHoroConsumed());
    }

    @Test
    public void unsureNameIsConfirmedBeforeTheBirthdayQuestion() throws Exception {
        ChatActivity chat = openBotChat(startAppWithBot());

        // The name comes with extra text, and the test expects the bot to ask back before storing
        // just "Jenny".
        send(chat, "Jenny, hello");
        View actions = chat.findViewById(R.id.msg_container_actions);
        // The bot asks back whether the name is right, with yes and no buttons
        assertTrue(waitFor(() -> actions.getVisibility() == View.VISIBLE));
        assertTrue(lastText(0).contains("Jenny"));
        chat.findViewById(R.id.msg_positive_btn).performClick();
        assertTrue(waitFor(() -> lastText(0).equals("Nice to meet you, Jenny! When is your birthday?")));
        assertEquals("Jenny", ChatBotManager.getInstance().getBotClientUsername());
    }

    @Test
    public void aForcedRestartAsksForTheNameBeforeTheServerAnswers() throws Exception {
        MainActivity main = startAppWithBot();
        ChatBotManager bot = ChatBotManager.getInstance();
        // The state starts at BIRTHDAY so that the reset is visible. It is asserted with no
        // idling, so restartAstroBot must change it synchronously.
        bot.setBotLastState(ChatBotManager.BIRTHDAY);

        main.restartAstroBot();
        assertEquals(ChatBotManager.USERNAME_CREATE, bot.getBotLastState().first);
    }

    @Test
    public void overTheDailyQuotaTheBotAnswersItselfAndAsksNoServer() throws Exception {
        ChatActivity chat = openBotChat(startAppWithBot());
        ChatBotManager bot = ChatBotManager.getInstance();
        // With the request count set to 15, the test expects the quota message instead of the
        // birthday question.
        bot.setBotTotalRequests(15);

        send(chat, "Anna");
        String quota = chat.getString(R.string.bot_manager_quota_message);
        assertTrue(waitFor(() -> lastText(0).equals(quota)));
        // Idling again and re-checking shows that no later reply replaced the quota message, and
        // the empty username shows that the name was not taken.
        AppHost.idleFor(500);
        assertEquals(quota, lastText(0));
        assertEquals("", bot.getBotClientUsername());
    }
}
