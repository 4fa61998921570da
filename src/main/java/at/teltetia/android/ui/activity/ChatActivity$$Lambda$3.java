/*
 * Lets a ChatActivity serve as a View.OnTouchListener by handing every touch event and its view to
 * _lambda$initMessageEditText$1 on that activity.
 */
package at.teltetia.android.ui.activity;

import android.view.MotionEvent;
import android.view.View;

final class ChatActivity$$Lambda$3 implements View.OnTouchListener {
    private final ChatActivity chatActivity;

    private ChatActivity$$Lambda$3(ChatActivity chatActivity) {
        this.chatActivity = chatActivity;
    }

    private static View.OnTouchListener create(ChatActivity chatActivity) {
        return new ChatActivity$$Lambda$3(chatActivity);
    }

    public static View.OnTouchListener lambdaFactory$(ChatActivity chatActivity) {
        return create(chatActivity);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Whatever boolean the activity returns is passed back to Android as the consumed flag.
        return this.chatActivity._lambda$initMessageEditText$1(view, motionEvent);
    }
}
