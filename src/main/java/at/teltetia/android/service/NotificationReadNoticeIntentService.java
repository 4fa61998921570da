package at.teltetia.android.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import at.teltetia.android.data.Message;
import at.teltetia.android.db.database.AstroDBOperations;

/**
 * Handles "mark as read" of the message notification: the message is marked READ, its read notice
 * goes out through AstroChatService, and the notification and the badge are cleared.
 */
public class NotificationReadNoticeIntentService extends IntentService {

    public static final String READ_NOTICE_MESSAGE_EXTRA = "ReadNoticeMessage";

    public NotificationReadNoticeIntentService() {
        super("NotificationReadNoticeIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Message message = intent.getParcelableExtra(READ_NOTICE_MESSAGE_EXTRA);
        if (message != null) {
            AstroDBOperations.updateAstroMessageStatus(this, message.id, Message.MessageState.READ);
            message.messageStatus = Message.MessageState.READ.name();

            // AstroChatService sends the read notice and records it as pending.
            Intent readIntent = new Intent(AstroChatService.SERVICE_READ_MESSAGE);
            readIntent.putExtra(AstroChatService.OUTGOING_MESSAGE_EXTRA, message);
            sendBroadcast(readIntent);
        }

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(intent.getIntExtra(AstroChatService.NOTIFICATION_ID, 100));
        sendBroadcast(new Intent(AstroChatService.SERVICE_CLEAR_BADGE));
    }
}
