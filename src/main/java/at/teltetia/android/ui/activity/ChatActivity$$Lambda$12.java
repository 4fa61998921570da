/*
 * Lets a ChatActivity act as a View.OnTouchListener by sending every touch event and its view to
 * _lambda$setupRecordVoiceMessageTouchListenr$10 on that activity.
 */
package at.teltetia.android.ui.activity;

import android.view.MotionEvent;
import android.view.View;

final class ChatActivity$$Lambda$12 implements View.OnTouchListener {
    private final ChatActivity chatActivity;

    private ChatActivity$$Lambda$12(ChatActivity chatActivity) {
        this.chatActivity = chatActivity;
    }

    private static View.OnTouchListener create(ChatActivity chatActivity) {
        return new ChatActivity$$Lambda$12(chatActivity);
    }

    public static View.OnTouchListener lambdaFactory$(ChatActivity chatActivity) {
        return create(chatActivity);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The activity's boolean is returned as is, so the activity alone decides whether Android
        // treats the touch as consumed.
        return this.chatActivity._lambda$setupRecordVoiceMessageTouchListenr$10(view, motionEvent);
    }
}
