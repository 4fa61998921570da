/*
 * Wraps a ChatActivity as a Runnable so that running it calls that activity's _lambda$new$14
 * method; lambdaFactory$ is the only way in, since the constructor and create are private.
 */
package at.teltetia.android.ui.activity;

final class ChatActivity$$Lambda$1 implements Runnable {
    private final ChatActivity chatActivity;

    private ChatActivity$$Lambda$1(ChatActivity chatActivity) {
        this.chatActivity = chatActivity;
    }

    private static Runnable create(ChatActivity chatActivity) {
        return new ChatActivity$$Lambda$1(chatActivity);
    }

    public static Runnable lambdaFactory$(ChatActivity chatActivity) {
        return create(chatActivity);
    }

    @Override
    public void run() {
        this.chatActivity._lambda$new$14();
    }
}
