/*
 * Packs a ChatActivity, an Animation and a StringBuilder into a Runnable; running it calls the
 * activity's _lambda$startTypingAnimation$4 with the stored animation and builder.
 */
package at.teltetia.android.ui.activity;

import android.view.animation.Animation;

final class ChatActivity$$Lambda$6 implements Runnable {
    private final Animation animation;
    /**
     * The builder is kept by reference, not copied, so whatever it holds when run executes is what
     * the activity receives.
     */
    private final StringBuilder builder;
    private final ChatActivity chatActivity;

    private ChatActivity$$Lambda$6(ChatActivity chatActivity, Animation animation, StringBuilder builder) {
        this.chatActivity = chatActivity;
        this.animation = animation;
        this.builder = builder;
    }

    private static Runnable create(ChatActivity chatActivity, Animation animation, StringBuilder builder) {
        return new ChatActivity$$Lambda$6(chatActivity, animation, builder);
    }

    public static Runnable lambdaFactory$(ChatActivity chatActivity, Animation animation, StringBuilder builder) {
        return create(chatActivity, animation, builder);
    }

    @Override
    public void run() {
        this.chatActivity._lambda$startTypingAnimation$4(this.animation, this.builder);
    }
}
