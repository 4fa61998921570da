/*
 * Wraps a ChatActivity as a View.OnClickListener whose onClick passes the clicked view to
 * _lambda$expandControlButtons$3. Unlike ChatActivity$$Lambda$4 it carries no extra captured
 * value, and it is built only through lambdaFactory$.
 */
package at.teltetia.android.ui.activity;

import android.view.View;

final class ChatActivity$$Lambda$5 implements View.OnClickListener {
    private final ChatActivity chatActivity;

    private ChatActivity$$Lambda$5(ChatActivity chatActivity) {
        this.chatActivity = chatActivity;
    }

    private static View.OnClickListener create(ChatActivity chatActivity) {
        return new ChatActivity$$Lambda$5(chatActivity);
    }

    public static View.OnClickListener lambdaFactory$(ChatActivity chatActivity) {
        return create(chatActivity);
    }

    @Override
    public void onClick(View view) {
        this.chatActivity._lambda$expandControlButtons$3(view);
    }
}
