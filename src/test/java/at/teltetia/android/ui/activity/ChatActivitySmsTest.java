/*
 * Robolectric tests of ChatActivity for a contact whom the server's match does not report as an
 * app user, so messages go out as SMS through the backend that AppHost reaches.
 * openChatWithNonUser registers this phone and can first spend credits by posting SMS to a fixed
 * number. It then waits until MainActivity has stored the server balance and opens the chat
 * through MainActivity's contact-selection path, building ChatActivity from the intent that path
 * started. Each test picks a spinner entry, sends text, and checks the stub outbox, the stored
 * credits, dialogs or started activities. The fields are filled by openChatWithNonUser and read by
 * the later helpers and assertions.
 */
package at.teltetia.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Spinner;

import at.teltetia.android.AppHost;
import at.teltetia.android.R;
import at.teltetia.android.application.PreferencesManager;
import at.teltetia.android.data.Contact;
import at.teltetia.android.data.utils.ModelsUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ChatActivitySmsTest {

    /**
     * Bearer token of this phone's registration, used for direct API calls to read or spend
     * credits.
     */
    private String token;
    /**
     * Number of the non-user contact; lastSmsToFriend filters the outbox by it.
     */
    private String friend;
    /**
     * Kept so the referral test can hand ChatActivity's result back to the screen that opened it.
     */
    private MainActivity main;
    /**
     * Intent MainActivity started for the chat, reused as the request when the result is
     * delivered.
     */
    private Intent chatIntent;

    /** This app's user on the main screen with its balance loaded; a chat opened with a contact not on AstroChat. */
    private ChatActivity openChatWithNonUser(int smsToSwissFirst) throws Exception {
        // A fresh number per test, so balances and outbox entries from other tests do not mix in.
        String me = AppHost.newMsisdn();
        token = AppHost.registerThisApp(me);
        // Spends credits before the chat opens; the too-few-credits test passes 10 and then
        // expects a balance of 0.
        for (int i = 0; i < smsToSwissFirst; i++) {
            AppHost.http("POST", "/api/messages/0041791111111", "hi", token);
        }
        // The suffix changes from run to run, so each test chats with a contact the server has not
        // seen.
        friend = "0043676" + (1000000 + System.nanoTime() % 8999999);
        Application app = AppHost.bindServices();
        main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // Waiting until the preferences hold the server's balance gives the later credit
        // assertions a known starting value.
        int balance = AppHost.http("GET", "/api/credits", null, token).getInt("credits");
        assertTrue(AppHost.idleUntil(() -> preferences().getUserCredits() == balance, 10000));

        // The contact as the contacts sync stores it from the server's match.
        JSONObject match = AppHost.http("POST", "/api/match", "{\"users\":[\"" + friend + "\"]}", token)
                .getJSONArray("users").getJSONObject(0);
        // Built from the match fields the same way the contacts sync stores them, so the chat
        // decides from smscost and the lastseen value.
        Contact contact = new Contact("Friend", "mobile", null, null, null, friend, friend,
                match.getBoolean("zamba"), match.getInt("smscost"), match.getString("lastseen"), false);
        // Opens the chat as a tap in the contact list would; the intent is taken from the shadow
        // instead of being built by hand.
        main.onContactSelectedToStartOrViewConversation(contact, ModelsUtils.createConversation(friend, "Friend"));
        chatIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, chatIntent).setup();
        // Lets the chat's setup work and its requests settle before a test starts typing.
        AppHost.idleFor(300);
        return chat.get();
    }

    /**
     * Singleton tied to the Robolectric application, which the activities under test also use.
     */
    private static PreferencesManager preferences() {
        return PreferencesManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * The tests use index 0 for a paid SMS, 1 for an anonymous one, 2 to finish the chat for the
     * referral flow and 3 for an invitation.
     */
    private static void choose(ChatActivity chat, int messageType) {
        ((Spinner) chat.findViewById(R.id.activity_chat_spinner)).setSelection(messageType);
        AppHost.idleFor(100);
    }

    /**
     * Does not idle, so callers must poll or idle before checking any outcome.
     */
    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.activity_chat_editText)).setText(text);
        chat.findViewById(R.id.activity_chat_send_button).performClick();
    }

    /**
     * Walks the outbox from the end, so the newest SMS to friend wins; with none it returns an
     * empty object, whose optString yields "" and never matches a text.
     */
    private JSONObject lastSmsToFriend() throws Exception {
        JSONArray sms = AppHost.http("GET", "/stub/outbox", null, null).getJSONArray("sms");
        for (int i = sms.length() - 1; i >= 0; i--) {
            if (sms.getJSONObject(i).getString("to").equals(friend)) {
                return sms.getJSONObject(i);
            }
        }
        return new JSONObject();
    }

    /**
     * Swallows request errors so it can be polled inside idleUntil without aborting the wait.
     */
    private boolean smsArrived(String text) {
        try {
            return text.equals(lastSmsToFriend().optString("text"));
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void paidAndAnonymousSmsReachTheContactAndTheBalanceIsRefreshed() throws Exception {
        ChatActivity chat = openChatWithNonUser(0);

        send(chat, "Meet at 8");
        // The first send uses the default spinner entry.
        assertTrue(AppHost.idleUntil(() -> smsArrived("Meet at 8"), 10000));
        // From the starting 100 credits the SMS costs 8: 100 → 92.
        assertTrue(AppHost.idleUntil(() -> preferences().getUserCredits() == 92, 10000));
        // A paid SMS carries the user's own number as sender.
        assertEquals(preferences().getUserMsisdn(), lastSmsToFriend().getString("from"));

        choose(chat, 1);
        send(chat, "Guess who");
        assertTrue(AppHost.idleUntil(() -> smsArrived("Guess who"), 10000));
        // The anonymous one arrives with an empty sender and costs another 8: 92 → 84.
        assertEquals("", lastSmsToFriend().getString("from"));
        assertTrue(AppHost.idleUntil(() -> preferences().getUserCredits() == 84, 10000));
    }

    @Test
    public void tooFewCreditsForTheSmsLeadToTheStoreInsteadOfSending() throws Exception {
        ChatActivity chat = openChatWithNonUser(10);
        // Ten earlier SMS used up the whole balance.
        assertEquals(0, preferences().getUserCredits());

        send(chat, "Meet at 8");
        // Gives the dialog fragment time to be added and shown before it is looked up by tag.
        AppHost.idleFor(100);
        DialogFragment dialog = (DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("NotEnoughSMSCreditsDialogFragment");
        assertTrue(dialog != null && dialog.getDialog().isShowing());
        // The "earn" entry of the dialog leads to the store instead of sending anything.
        dialog.getDialog().findViewById(R.id.dialog_call_not_enough_earn_relative).performClick();
        Intent next = shadowOf(chat).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), next.getComponent().getClassName());
        // Checked once, not polled, because the store path must not post the SMS at all.
        assertTrue(!smsArrived("Meet at 8"));
    }

    @Test
    public void invitationBySmsIsSentFreeAfterTheDialog() throws Exception {
        ChatActivity chat = openChatWithNonUser(0);

        // Entry 3 shows the invitation flow, triggered by releasing a touch on the input field.
        choose(chat, 3);
        EditText text = chat.findViewById(R.id.activity_chat_editText);
        long now = SystemClock.uptimeMillis();
        // A single ACTION_UP at (1,1) is the event the field reacts to; no ACTION_DOWN is sent.
        text.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        AppHost.idleFor(100);
        DialogFragment dialog = (DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("InviteContactDialogFragment");
        ((android.app.AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The SMS text is the app's own invitation string resource.
        assertTrue(AppHost.idleUntil(() -> smsArrived(chat.getString(R.string.invitation_message)), 10000));
        // The balance on the server stays at its starting 100, so the invitation was free.
        assertEquals(100, AppHost.http("GET", "/api/credits", null, token).getInt("credits"));
    }

    @Test
    public void invitingFriendsForFreeCreditsPostsTheReferralFromTheMainScreen() throws Exception {
        ChatActivity chat = openChatWithNonUser(0);
        // Set before choosing, so the referral posted afterwards can carry it.
        preferences().setInstallReferrer("utm_source=friend");

        // Entry 2 finishes the chat instead of switching the message type.
        choose(chat, 2);
        assertTrue(chat.isFinishing());
        // Robolectric does not route results on its own, so the chat's result is handed to
        // MainActivity by hand; MainActivity then posts the referral.
        shadowOf(main).receiveResult(chatIntent, shadowOf(chat).getResultCode(), shadowOf(chat).getResultIntent());

        // Polls the stub's record of this user until the referrer text shows up anywhere in it.
        assertTrue(AppHost.idleUntil(() -> referrers().contains("utm_source=friend"), 10000));
    }

    /**
     * Returns "" on any request error so the polling above keeps waiting.
     */
    private String referrers() {
        try {
            return AppHost.http("GET", "/stub/users/" + preferences().getUserMsisdn(), null, null).toString();
        } catch (Exception e) {
            return "";
        }
    }
}
