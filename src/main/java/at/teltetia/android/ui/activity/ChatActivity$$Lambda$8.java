/*
 * Captures a ChatActivity and a boolean in a Runnable whose run calls _lambda$switchKeyboard$6
 * with that boolean.
 */
package at.teltetia.android.ui.activity;

final class ChatActivity$$Lambda$8 implements Runnable {
    private final ChatActivity chatActivity;
    /**
     * The value is copied at creation, so a later change to the caller's flag has no effect on
     * what run passes.
     */
    private final boolean visible;

    private ChatActivity$$Lambda$8(ChatActivity chatActivity, boolean visible) {
        this.chatActivity = chatActivity;
        this.visible = visible;
    }

    private static Runnable create(ChatActivity chatActivity, boolean visible) {
        return new ChatActivity$$Lambda$8(chatActivity, visible);
    }

    public static Runnable lambdaFactory$(ChatActivity chatActivity, boolean visible) {
        return create(chatActivity, visible);
    }

    @Override
    public void run() {
        this.chatActivity._lambda$switchKeyboard$6(this.visible);
    }
}
