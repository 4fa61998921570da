/*
 * Wraps a ChatActivity as a Runnable that calls the activity's _lambda$showPopupWindow$7 when run.
 * Because create and the constructor are private, callers get instances through lambdaFactory$.
 */
package at.teltetia.android.ui.activity;

final class ChatActivity$$Lambda$9 implements Runnable {
    private final ChatActivity chatActivity;

    private ChatActivity$$Lambda$9(ChatActivity chatActivity) {
        this.chatActivity = chatActivity;
    }

    private static Runnable create(ChatActivity chatActivity) {
        return new ChatActivity$$Lambda$9(chatActivity);
    }

    public static Runnable lambdaFactory$(ChatActivity chatActivity) {
        return create(chatActivity);
    }

    @Override
    public void run() {
        this.chatActivity._lambda$showPopupWindow$7();
    }
}
