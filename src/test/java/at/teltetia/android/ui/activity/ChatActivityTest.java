/*
 * Robolectric tests of ChatActivity with a friend who also uses the app: AppHost registers both
 * numbers, starts the chat service for this phone and opens a second socket that acts as the
 * friend's phone. That socket records every payload it receives in pulled and emits receipts,
 * replies and typing events back. Tests drive the chat's views, then poll pulled, the local
 * database through AstroQueries, or the list adapter. storeOlderMessages seeds stored history
 * before the chat opens, so paging and clearing can be tested. After each test the friend's socket
 * is disconnected.
 */
package at.teltetia.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.CursorAdapter;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import at.teltetia.android.AppHost;
import at.teltetia.android.R;
import at.teltetia.android.application.AstroChatApplication;
import at.teltetia.android.data.Contact;
import at.teltetia.android.data.Message;
import at.teltetia.android.data.TypingEvent;
import at.teltetia.android.db.database.AstroDBOperations;
import at.teltetia.android.db.query.AstroQueries;
import at.teltetia.android.service.AstroChatService;
import at.teltetia.android.util.DateTimeUtils;

import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /**
     * Filled by AppHost.otherPhone with what the friend's socket receives; a copy-on-write list
     * can be iterated by pulledWith while new payloads are appended.
     */
    private final List<JSONObject> pulled = new CopyOnWriteArrayList<>();
    private Application app;
    private String me;
    private String friend;
    private Socket other;
    private ChatActivity activity;
    private ListView list;

    /** Registered app with the chat service online, a friend who uses the app, and the chat open. */
    private void openChatWithFriend(String... olderMessages) throws Exception {
        me = AppHost.newMsisdn();
        friend = AppHost.newMsisdn();
        AppHost.registerThisApp(me);
        AppHost.registerElsewhere(friend);
        app = AppHost.bindServices();
        Contact contact = AppHost.appUserContact(friend, "Anna");
        // Must run after bindServices, because storeOlderMessages writes to the database through
        // app.
        if (olderMessages.length > 0) {
            storeOlderMessages(olderMessages);
        }

        // Both sockets have to be connected before the chat opens, or the first sends and receipts
        // could be lost.
        AppHost.startChatService();
        other = AppHost.otherPhone(friend, pulled);
        assertTrue(AppHost.idleUntil(() -> other.connected() && appSocket().connected(), 10000));

        // As StartChatActivity opens the chat with the contact picked from the list.
        Intent intent = new Intent(app, ChatActivity.class)
                .putExtra(ChatActivity.CONTACT_EXTRA, contact);
        activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        list = activity.findViewById(R.id.activity_chat_listView);
        // The list has no rows to check until the adapter's cursor has loaded.
        assertTrue(AppHost.idleUntil(() -> ((CursorAdapter) list.getAdapter()).getCursor() != null, 10000));
    }

    private static Socket appSocket() {
        return AstroChatApplication.getInstance().getmSocket();
    }

    @After
    public void closeOtherPhone() {
        if (other != null) {
            other.disconnect();
        }
    }

    /**
     * First recorded payload whose key equals value, or null while none has arrived.
     */
    private JSONObject pulledWith(String key, String value) {
        return AppHost.first(pulled, key, value);
    }

    private void type(String text) {
        ((EditText) activity.findViewById(R.id.activity_chat_editText)).setText(text);
    }

    /**
     * Builds the row view at position and reads the Message kept in the private message field of
     * its tag.
     */
    private Message row(int position) {
        return (Message) ReflectionHelpers.getField(list.getAdapter().getView(position, null, list).getTag(), "message");
    }

    /**
     * A message from friend to this phone in status PENDING, with a random id so each call is a
     * distinct message.
     */
    private Message incoming(String text, String conversationId, String timestamp) {
        return new Message(false, friend, new ArrayList<>(List.of(me)), "CHAT", text,
                UUID.randomUUID().toString(), conversationId, timestamp, "PENDING");
    }

    @Test
    public void textChatSendsReceivesAndUpdatesReceiptsBothWays() throws Exception {
        openChatWithFriend();
        type("Hallo Anna");
        activity.findViewById(R.id.activity_chat_send_button).performClick();

        assertTrue(AppHost.idleUntil(() -> pulledWith("text", "Hallo Anna") != null, 10000));
        JSONObject sent = pulledWith("text", "Hallo Anna");
        assertEquals(me, sent.getString("senderMsisdn"));
        // The receipts emitted below refer to this id, so they update the message just sent.
        String sentId = sent.getString("id");
        assertTrue(AppHost.idleUntil(() -> AstroQueries.queryMessage(app, sentId).isSent(), 10000));

        // The other phone answers with its receipts, then writes back.
        other.emit("PUSH", new Message(sentId, new ArrayList<>(List.of(me)), friend, "DELIVERED").toJson());
        assertTrue(AppHost.idleUntil(() -> AstroQueries.queryMessage(app, sentId).isDelivered(), 10000));
        other.emit("PUSH", new Message(sentId, new ArrayList<>(List.of(me)), friend, "READ").toJson());
        assertTrue(AppHost.idleUntil(() -> AstroQueries.queryMessage(app, sentId).isRead(), 10000));

        Message reply = incoming("Hi du", sent.getString("conversationId"), DateTimeUtils.getJavaScriptFriendlyDateString());
        other.emit("PUSH", reply.toJson());
        // Two rows: the sent message and the reply.
        assertTrue(AppHost.idleUntil(() -> list.getAdapter().getCount() == 2, 10000));
        assertEquals("Hi du", row(1).text);
        // Delivered on arrival, read once the chat shows it.
        assertTrue(AppHost.idleUntil(() -> pulledWith("messageStatus", "READ") != null, 10000));
        assertEquals(reply.id, pulledWith("messageStatus", "READ").getString("id"));
        assertEquals(reply.id, pulledWith("messageStatus", "DELIVERED").getString("id"));
    }

    @Test
    public void typingIndicatorAndLastSeenOfTheFriend() throws Exception {
        openChatWithFriend();
        // The subtitle is a private field, read by reflection.
        TextView subtitle = (TextView) ReflectionHelpers.getField(activity, "mSubTitleTextView");
        assertTrue(AppHost.idleUntil(() -> subtitle.getText().toString().startsWith("last seen"), 10000));

        type("Hallo");
        activity.findViewById(R.id.activity_chat_send_button).performClick();
        assertTrue(AppHost.idleUntil(() -> pulledWith("text", "Hallo") != null, 10000));
        String conversationId = pulledWith("text", "Hallo").getString("conversationId");
        // The chat sends typing events once it shows messages
        assertTrue(AppHost.idleUntil(() -> list.getAdapter().getCount() == 1, 10000));

        // Typing in the chat tells the friend; the friend's typing shows in the chat.
        type("Wie");
        assertTrue(AppHost.idleUntil(() -> pulledWith("typing", "true") != null, 10000));
        assertEquals(conversationId, pulledWith("typing", "true").getString("conversationId"));
        // Advances the main looper 700 ms with no further typing, after which the app sends typing
        // false.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700));
        assertTrue(AppHost.idleUntil(() -> pulledWith("typing", "false") != null, 10000));

        // A typing event from the friend for the same conversation.
        other.emit("PUSH", new TypingEvent(UUID.randomUUID().toString(), conversationId, friend,
                new ArrayList<>(List.of(me)), true).toJson());
        TextView typing = activity.findViewById(R.id.msg_typing_users);
        assertTrue(AppHost.idleUntil(() -> typing.getText().toString().equals("Anna is typing…"), 10000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.msg_typing_container).getVisibility());
    }

    @Test
    public void failedMessageIsResentCopiedPastedAndDeleted() throws Exception {
        openChatWithFriend();
        // With this phone's socket down the send fails locally and nothing reaches the friend.
        appSocket().disconnect();
        type("Bist du da?");
        activity.findViewById(R.id.activity_chat_send_button).performClick();
        assertTrue(AppHost.idleUntil(() -> list.getAdapter().getCount() == 1 && row(0).isFailed(), 10000));
        assertEquals(null, pulledWith("text", "Bist du da?"));

        appSocket().connect();
        assertTrue(AppHost.idleUntil(() -> appSocket().connected(), 10000));
        // Clicking the failed row resends it once the socket is back.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(AppHost.idleUntil(() -> pulledWith("text", "Bist du da?") != null, 10000));
        assertTrue(AppHost.idleUntil(() -> row(0).isSent(), 10000));

        // Checking an item starts the list's action mode; its private mChoiceActionMode field is
        // read to invoke menu actions directly.
        list.setItemChecked(0, true);
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.action_copy, 0);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Bist du da?", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_paste));
        // Paste puts the clipboard text into the field behind a leading space.
        assertEquals(" Bist du da?", ((EditText) activity.findViewById(R.id.activity_chat_editText)).getText().toString());

        list.setItemChecked(0, true);
        mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.action_delete_chat_row, 0);
        // The delete action removes the only row, leaving the list empty.
        assertTrue(AppHost.idleUntil(() -> list.getAdapter().getCount() == 0, 10000));
    }

    @Test
    public void withoutNetworkTheChatIsFrozenUntilTheNetworkIsBack() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored later in the same test.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // No active network before the chat opens, so it starts with input disabled.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        openChatWithFriend();
        EditText input = activity.findViewById(R.id.activity_chat_editText);
        assertFalse(input.isEnabled());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The broadcast tells the chat the network is back; idleFor(0) runs the queued receiver.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.idleFor(0);
        assertTrue(input.isEnabled());
    }

    /** Messages from the friend stored earlier, one a day up to yesterday. */
    private void storeOlderMessages(String... texts) {
        String conversationId = UUID.randomUUID().toString();
        AstroDBOperations.insertConversationToDB(app, conversationId, friend, "Anna");
        // Offsets run from -texts.length up to -1: with 25 texts the first is 25 days old and the
        // last is from yesterday.
        for (int i = 0; i < texts.length; i++) {
            Message message = incoming(texts[i], conversationId, DateTimeUtils.getCalculatedDateFriendlyDateString(i - texts.length));
            // Set explicitly because incoming builds the message with a false first argument.
            message.incoming = true;
            AstroDBOperations.insertAstroMessageToDB(app, message, conversationId);
        }
    }

    @Test
    public void loadMoreShowsTenOlderMessagesAboveTheLastTwenty() throws Exception {
        String[] texts = new String[25];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = "Nachricht " + i;
        }
        openChatWithFriend(texts);
        // Only the newest 20 of the 25 are shown, indices 5 to 24, so the top row is "Nachricht
        // 5".
        assertEquals(20, list.getAdapter().getCount());
        assertEquals("Nachricht 5", row(0).text);
        View loadMore = list.getAdapter().getView(0, null, list).findViewById(R.id.loadMoreRowsBtn_left);
        assertEquals(View.VISIBLE, loadMore.getVisibility());

        loadMore.performClick();
        // A load requests ten more, but only five older ones exist, giving 25.
        assertTrue(AppHost.idleUntil(() -> list.getAdapter().getCount() == 25, 10000));
        assertEquals("Nachricht 0", row(0).text);
        // With nothing older left, the top row no longer offers to load more.
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.loadMoreRowsBtn_left).getVisibility());
    }

    @Test
    public void clearChatDeletesOnlyMessagesOlderThanTheChosenAge() throws Exception {
        String[] texts = new String[40];
        java.util.Arrays.fill(texts, "alt");
        texts[35] = "neu";
        openChatWithFriend(texts);
        assertEquals(20, list.getAdapter().getCount());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear_chat));
        AppHost.idleFor(0);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ClearChatDialog");
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        ((RadioButton) alert.findViewById(R.id.dialog_clear_chat_ten_days)).performClick();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Stored 40 to 1 days ago: the last nine stay.
        assertTrue(AppHost.idleUntil(() -> list.getAdapter().getCount() == 9, 10000));
        assertEquals("neu", row(4).text);
    }
}
