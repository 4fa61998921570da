/*
 * Wraps a ChatActivity as a View.OnClickListener so that each click passes its view to the
 * activity's _lambda$initSpinner$0. lambdaFactory$ is the public way to build one, because the
 * constructor and create are private.
 */
package at.teltetia.android.ui.activity;

import android.view.View;

final class ChatActivity$$Lambda$2 implements View.OnClickListener {
    private final ChatActivity chatActivity;

    private ChatActivity$$Lambda$2(ChatActivity chatActivity) {
        this.chatActivity = chatActivity;
    }

    private static View.OnClickListener create(ChatActivity chatActivity) {
        return new ChatActivity$$Lambda$2(chatActivity);
    }

    public static View.OnClickListener lambdaFactory$(ChatActivity chatActivity) {
        return create(chatActivity);
    }

    @Override
    public void onClick(View view) {
        this.chatActivity._lambda$initSpinner$0(view);
    }
}
