package at.teltetia.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import at.teltetia.android.data.Contact;
import at.teltetia.android.data.Message;
import at.teltetia.android.db.database.AstroDBOperations;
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
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AstroChatServiceTest {

    private final List<JSONObject> pulled = new CopyOnWriteArrayList<>();
    private Application app;
    private String me;
    private String friend;
    private Socket other;

    private static String randomMsisdn() {
        return "0043664" + (1000000 + (long) (Math.random() * 8999999));
    }

    private void registerWithFriend() throws Exception {
        me = randomMsisdn();
        friend = randomMsisdn();
        AppHost.registerThisApp(me);
        AppHost.registerElsewhere(friend);
        app = AppHost.bindServices();
        Contact contact = new Contact();
        contact.msisdn = friend;
        contact.contactNumber = friend;
        contact.name = "Anna";
        contact.isAstroUser = true;
        AstroDBOperations.insertAstroContact(app, contact);
        other = AppHost.otherPhone(friend, pulled);
        assertTrue(AppHost.idleUntil(() -> other.connected(), 10000));
    }

    private void startChatService() {
        Robolectric.buildService(AstroChatService.class).create();
        assertTrue(AppHost.idleUntil(() -> AstroChatApplication.getInstance().getmSocket().connected(), 10000));
    }

    private final String conversationId = UUID.randomUUID().toString();

    private Message fromFriend(String text) {
        return new Message(false, friend, new ArrayList<>(List.of(me)), "CHAT", text, UUID.randomUUID().toString(),
                conversationId, DateTimeUtils.getJavaScriptFriendlyDateString(), "PENDING");
    }

    private JSONObject pulledWith(String key, String value) {
        for (JSONObject object : pulled) {
            if (value.equals(object.optString(key))) {
                return object;
            }
        }
        return null;
    }

    @After
    public void closeOtherPhone() {
        if (other != null) {
            other.disconnect();
        }
    }

    @Test
    public void incomingMessageNotifiesAndTheNotificationMarksReadAndOpensTheChat() throws Exception {
        registerWithFriend();
        startChatService();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Message message = fromFriend("Kommst du heute?");
        other.emit("PUSH", message.toJson());
        assertTrue(AppHost.idleUntil(() -> shadowOf(notifications).getNotification(100) != null, 10000));
        Notification notification = shadowOf(notifications).getNotification(100);
        assertEquals("Anna: ", shadowOf(notification).getContentTitle().toString());
        assertEquals("Kommst du heute?", shadowOf(notification).getContentText().toString());
        assertTrue(PreferencesManager.getInstance(app).haveUnreadMessagesInNotification());

        // "mark as read"
        Intent markRead = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        Robolectric.buildIntentService(NotificationReadNoticeIntentService.class, markRead).create().startCommand(0, 1);
        assertTrue(AppHost.idleUntil(() -> pulledWith("messageStatus", "READ") != null, 10000));
        assertEquals(message.id, pulledWith("messageStatus", "READ").getString("id"));
        assertNull(shadowOf(notifications).getNotification(100));
        assertTrue(AppHost.idleUntil(() -> !PreferencesManager.getInstance(app).haveUnreadMessagesInNotification(), 10000));

        // "open" and "reply" open the chat with the sender
        other.emit("PUSH", fromFriend("Hallo?").toJson());
        assertTrue(AppHost.idleUntil(() -> shadowOf(notifications).getNotification(100) != null, 10000));
        Intent[] stack = shadowOf(shadowOf(notifications).getNotification(100).contentIntent).getSavedIntents();
        Intent open = stack[stack.length - 1];
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        ListView list = chat.findViewById(R.id.activity_chat_listView);
        assertTrue(AppHost.idleUntil(() -> list.getAdapter().getCount() == 2, 10000));
        assertNull(shadowOf(notifications).getNotification(100));
        assertTrue(AppHost.idleUntil(() -> !PreferencesManager.getInstance(app).haveUnreadMessagesInNotification(), 10000));
    }

    @Test
    public void noNotificationForTheChatThatIsOpen() throws Exception {
        registerWithFriend();
        startChatService();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        PreferencesManager.getInstance(app).setActiveChatUser(friend);
        Message message = fromFriend("Siehst du das?");
        other.emit("PUSH", message.toJson());
        assertTrue(AppHost.idleUntil(() -> pulledWith("messageStatus", "DELIVERED") != null, 10000));
        AppHost.idleFor(300);
        assertNull(shadowOf(notifications).getNotification(100));

        PreferencesManager.getInstance(app).setActiveChatUser(randomMsisdn());
        other.emit("PUSH", fromFriend("Und jetzt?").toJson());
        assertTrue(AppHost.idleUntil(() -> shadowOf(notifications).getNotification(100) != null, 10000));
    }

    @Test
    public void historyReceivedAfterRegistrationOpensAndClosesTheImportScreen() throws Exception {
        registerWithFriend();
        // Written while this phone was not yet online: the server queues it.
        other.emit("PUSH", fromFriend("Willkommen!").toJson());
        AppHost.idleFor(300);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        startChatService();

        assertTrue(AppHost.idleUntil(() -> pulledWith("messageStatus", "DELIVERED") != null, 10000));
        Intent screen = shadowOf(main.get()).getNextStartedActivity();
        while (screen != null && !MessageHistoryReceiverActivity.class.getName().equals(screen.getComponent().getClassName())) {
            screen = shadowOf(main.get()).getNextStartedActivity();
        }
        assertNotNull(screen);
        ActivityController<MessageHistoryReceiverActivity> history = Robolectric.buildActivity(MessageHistoryReceiverActivity.class, screen).setup();

        // The end of the burst closes the screen; without it, the time limit does.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent end = null;
        for (Intent intent : sent) {
            if (AstroChatService.MESSAGE_HISTORY_END.equals(intent.getAction())) {
                end = intent;
            }
        }
        assertNotNull(end);
        app.sendBroadcast(end);
        AppHost.idleFor(0);
        assertTrue(history.get().isFinishing());

        MessageHistoryReceiverActivity waiting = Robolectric.buildActivity(MessageHistoryReceiverActivity.class, screen).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(39));
        assertFalse(waiting.isFinishing());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(waiting.isFinishing());
    }
}
