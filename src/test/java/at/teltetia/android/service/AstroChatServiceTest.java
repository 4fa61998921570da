/*
 * Drives the chat service end to end against a live server and checks where pushed messages land.
 * Each test registers this app and a friend's number, connects a second socket as the friend's
 * phone, and pushes messages from it. Results are read from the notification with id 100, its
 * actions and content intent, the local message store, and the statuses the friend's socket pulls
 * back. Order matters: messages pushed before startChatService arrive later as history, while
 * messages pushed after it arrive live. The friend's socket is closed after each test that
 * connected it.
 */
package at.teltetia.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import at.teltetia.android.AppHost;
import at.teltetia.android.R;
import at.teltetia.android.application.AstroChatApplication;
import at.teltetia.android.application.PreferencesManager;
import at.teltetia.android.data.Message;
import at.teltetia.android.db.database.AstroDBOperations;
import at.teltetia.android.db.query.AstroQueries;
import at.teltetia.android.ui.activity.ChatActivity;
import at.teltetia.android.ui.activity.MainActivity;
import at.teltetia.android.ui.activity.MessageHistoryReceiverActivity;
import at.teltetia.android.util.DateTimeUtils;

import io.socket.client.Socket;

import java.time.Duration;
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

@RunWith(RobolectricTestRunner.class)
public class AstroChatServiceTest {

    /**
     * Filled through the friend's socket set up in registerWithFriend. A copy-on-write list lets
     * pulledWith scan it while entries are still being added.
     */
    private final List<JSONObject> pulled = new CopyOnWriteArrayList<>();
    private Application app;
    private String me;
    private String friend;
    private Socket other;
    private String friendToken;

    /**
     * Registers this app under a fresh number and the friend elsewhere, keeping the friend's token
     * for HTTP calls. It stores the friend as app-user contact "Anna", the name notifications
     * show, and fails the test if the friend's socket is not connected within 10 seconds. Every
     * helper below reads me, friend or other, so this must run first.
     */
    private void registerWithFriend() throws Exception {
        me = AppHost.newMsisdn();
        friend = AppHost.newMsisdn();
        AppHost.registerThisApp(me);
        friendToken = AppHost.registerElsewhere(friend);
        app = AppHost.bindServices();
        AppHost.appUserContact(friend, "Anna");
        other = AppHost.otherPhone(friend, pulled);
        assertTrue(AppHost.idleUntil(() -> other.connected(), 10000));
    }


    /**
     * JUnit builds a new instance for each test, so every message a test creates shares one
     * conversation of its own.
     */
    private final String conversationId = UUID.randomUUID().toString();

    /**
     * A pending chat message from the friend, addressed only to this app's number, with a fresh id
     * and the current time.
     */
    private Message fromFriend(String text) {
        return new Message(false, friend, new ArrayList<>(List.of(me)), "CHAT", text, UUID.randomUUID().toString(),
                conversationId, DateTimeUtils.getJavaScriptFriendlyDateString(), "PENDING");
    }

    /**
     * The polls below treat a null result as not yet received.
     */
    private JSONObject pulledWith(String key, String value) {
        return AppHost.first(pulled, key, value);
    }

    @After
    public void closeOtherPhone() {
        // other is still null when a test failed before registerWithFriend connected it.
        if (other != null) {
            other.disconnect();
        }
    }

    @Test
    public void incomingMessageNotifiesAndTheNotificationMarksReadAndOpensTheChat() throws Exception {
        registerWithFriend();
        AppHost.startChatService();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Message message = fromFriend("Kommst du heute?");
        other.emit("PUSH", message.toJson());
        // The push travels through the server and the service before anything is posted, so this
        // polls for up to 10 seconds.
        assertTrue(AppHost.idleUntil(() -> shadowOf(notifications).getNotification(100) != null, 10000));
        Notification notification = shadowOf(notifications).getNotification(100);
        // The title is the contact name followed by ": ", and the message text goes in the body.
        assertEquals("Anna: ", shadowOf(notification).getContentTitle().toString());
        assertEquals("Kommst du heute?", shadowOf(notification).getContentText().toString());
        assertTrue(PreferencesManager.getInstance(app).haveUnreadMessagesInNotification());

        // "mark as read"
        Intent markRead = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        // Delivers the second action's saved intent to NotificationReadNoticeIntentService by
        // hand, as tapping the action would.
        Robolectric.buildIntentService(NotificationReadNoticeIntentService.class, markRead).create().startCommand(0, 1);
        // The READ status has to travel back to the friend's socket. The next lines check that it
        // names the pushed message and that the notification was cancelled.
        assertTrue(AppHost.idleUntil(() -> pulledWith("messageStatus", "READ") != null, 10000));
        assertEquals(message.id, pulledWith("messageStatus", "READ").getString("id"));
        assertNull(shadowOf(notifications).getNotification(100));
        // The unread flag clears asynchronously, so it is polled rather than read at once.
        assertTrue(AppHost.idleUntil(() -> !PreferencesManager.getInstance(app).haveUnreadMessagesInNotification(), 10000));

        // "open" and "reply" open the chat with the sender
        other.emit("PUSH", fromFriend("Hallo?").toJson());
        assertTrue(AppHost.idleUntil(() -> shadowOf(notifications).getNotification(100) != null, 10000));
        // contentIntent holds a stack of intents, and the last one is the activity shown on top,
        // here the chat.
        Intent[] stack = shadowOf(shadowOf(notifications).getNotification(100).contentIntent).getSavedIntents();
        Intent open = stack[stack.length - 1];
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        ListView list = chat.findViewById(R.id.activity_chat_listView);
        // Two rows: the message marked read earlier and this one, both in the same conversation.
        assertTrue(AppHost.idleUntil(() -> list.getAdapter().getCount() == 2, 10000));
        // Opening the chat cancels its notification, and the unread flag is then cleared as well.
        assertNull(shadowOf(notifications).getNotification(100));
        assertTrue(AppHost.idleUntil(() -> !PreferencesManager.getInstance(app).haveUnreadMessagesInNotification(), 10000));
    }

    /**
     * With the friend's chat marked as the active one, a push from the friend adds nothing to the
     * notification.
     */
    @Test
    public void noNotificationForTheChatThatIsOpen() throws Exception {
        registerWithFriend();
        AppHost.startChatService();
        PreferencesManager.getInstance(app).setActiveChatUser(friend);
        onlyTheStrangerIsNotified("Siehst du das?");
    }

    /**
     * A friend stored as blocked before the service starts is left out of notifications.
     */
    @Test
    public void noNotificationFromABlockedSender() throws Exception {
        registerWithFriend();
        AstroDBOperations.insertBlockedUserToDB(app, AppHost.appUserContact(friend, "Anna"));
        AppHost.startChatService();
        onlyTheStrangerIsNotified("Blockiert?");
    }

    /** Pushes the friend's text, then a stranger's; the notification shows the stranger's alone. */
    private void onlyTheStrangerIsNotified(String friendText) throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        other.emit("PUSH", fromFriend(friendText).toJson());
        Message stranger = fromFriend("Und ich?");
        // The text pattern and conversation stay the same, but the fresh sender number matches no
        // stored contact, no active chat and no blocked entry.
        stranger.senderMsisdn = AppHost.newMsisdn();
        other.emit("PUSH", stranger.toJson());

        // Messages are handled in order: once the stranger's notification is up, the friend's was handled.
        assertTrue(AppHost.idleUntil(() -> shadowOf(notifications).getNotification(100) != null, 10000));
        Intent[] stack = shadowOf(shadowOf(notifications).getNotification(100).contentIntent).getSavedIntents();
        // The extra carries every message the notification shows. A single entry means the
        // friend's push added nothing.
        List<Message> notified = stack[stack.length - 1].getParcelableArrayListExtra(AstroChatService.NOTIFICATION_MESSAGE_EXTRA);
        assertEquals(1, notified.size());
        assertEquals("Und ich?", notified.get(0).text);
    }

    /**
     * Voice messages sent while this phone is offline arrive as history. They are stored first and
     * downloaded only after the storage-permission broadcast.
     */
    @Test
    public void everyVoiceMessageOfTheHistoryIsDownloaded() throws Exception {
        registerWithFriend();
        PreferencesManager.getInstance(app).setMobiledataEnabled(true);
        List<String> ids = new ArrayList<>();
        for (String voice : List.of("eins", "zwei")) {
            // Uploads the voice bytes with the friend's token, and the returned url is what the
            // message points to.
            String url = AppHost.http("POST", "/api/voice-messages", voice, friendToken).getString("url");
            Message message = new Message(false, friend, new ArrayList<>(List.of(me)), "VOICE", "", UUID.randomUUID().toString(),
                    conversationId, DateTimeUtils.getJavaScriptFriendlyDateString(), "PENDING", url, "", "", 1000);
            other.emit("PUSH", message.toJson()); // queued: this phone is not online yet
            ids.add(message.id);
        }
        AppHost.startChatService();
        // At this point only storage is checked, because downloading waits for the broadcast
        // below.
        assertTrue(AppHost.idleUntil(() -> ids.stream().allMatch(id -> AstroQueries.queryMessage(app, id) != null), 10000));

        // storage permission granted in the chat
        app.sendBroadcast(new Intent(AstroChatService.SERVICE_PERMISSION_BROADCAST));
        // A non-empty localPathUri marks a finished download of that message.
        assertTrue(AppHost.idleUntil(() -> ids.stream().allMatch(id -> !AstroQueries.queryMessage(app, id).localPathUri.isEmpty()), 10000));
    }

    /**
     * Covers both ways the import screen closes: by its time limit when no end arrives, and at
     * once when the end arrived before it opened.
     */
    @Test
    public void historyAfterRegistrationOpensTheImportScreenWhichClosesAtItsEndOrTimeLimit() throws Exception {
        registerWithFriend();
        other.emit("PUSH", fromFriend("Willkommen!").toJson()); // queued: this phone is not online yet
        // Gives the server time to hold the queued push before any screen opens.
        AppHost.idleFor(300);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // While no end comes, the import screen closes at its time limit.
        MessageHistoryReceiverActivity history = Robolectric.buildActivity(MessageHistoryReceiverActivity.class).setup().get();
        // Advancing 39 seconds and then 2 more puts the screen's time limit somewhere between 39
        // and 41 seconds.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(39));
        assertFalse(history.isFinishing());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(history.isFinishing());

        AppHost.startChatService();
        // DELIVERED reaching the friend shows that the queued history was received.
        assertTrue(AppHost.idleUntil(() -> pulledWith("messageStatus", "DELIVERED") != null, 10000));
        Intent screen;
        // Skips other activities MainActivity started until the import screen is found. If none
        // was started, getNextStartedActivity yields null and the loop throws.
        do {
            screen = shadowOf(main).getNextStartedActivity();
        } while (!MessageHistoryReceiverActivity.class.getName().equals(screen.getComponent().getClassName()));
        // The end-of-history broadcast was already sent before the screen below is built.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> AstroChatService.MESSAGE_HISTORY_END.equals(intent.getAction())));

        // The end came before the screen opened: the screen still closes at once.
        history = Robolectric.buildActivity(MessageHistoryReceiverActivity.class, screen).setup().get();
        // Runs pending main-looper work without advancing time, so the time limit cannot be what
        // finishes the screen.
        AppHost.idleFor(0);
        assertTrue(history.isFinishing());
    }
}
