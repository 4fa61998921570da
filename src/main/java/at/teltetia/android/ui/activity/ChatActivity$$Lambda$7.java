/*
 * Holds a ChatActivity and an Animation as a Runnable whose run calls the activity's
 * _lambda$stopTypingAnimation$5 with the stored animation, so the animation acted on is fixed when
 * the Runnable is created, not when it runs.
 */
package at.teltetia.android.ui.activity;

import android.view.animation.Animation;

final class ChatActivity$$Lambda$7 implements Runnable {
    private final Animation animation;
    private final ChatActivity chatActivity;

    private ChatActivity$$Lambda$7(ChatActivity chatActivity, Animation animation) {
        this.chatActivity = chatActivity;
        this.animation = animation;
    }

    private static Runnable create(ChatActivity chatActivity, Animation animation) {
        return new ChatActivity$$Lambda$7(chatActivity, animation);
    }

    public static Runnable lambdaFactory$(ChatActivity chatActivity, Animation animation) {
        return create(chatActivity, animation);
    }

    @Override
    public void run() {
        this.chatActivity._lambda$stopTypingAnimation$5(this.animation);
    }
}
