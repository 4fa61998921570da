/*
 * Turns a ChatActivity into a View.OnClickListener whose onClick hands the clicked view to the
 * activity's _lambda$setupSendMessageOnClickListener$9; instances come only from lambdaFactory$,
 * because the constructor and create are private.
 */
package at.teltetia.android.ui.activity;

import android.view.View;

final class ChatActivity$$Lambda$11 implements View.OnClickListener {
    private final ChatActivity chatActivity;

    private ChatActivity$$Lambda$11(ChatActivity chatActivity) {
        this.chatActivity = chatActivity;
    }

    private static View.OnClickListener create(ChatActivity chatActivity) {
        return new ChatActivity$$Lambda$11(chatActivity);
    }

    public static View.OnClickListener lambdaFactory$(ChatActivity chatActivity) {
        return create(chatActivity);
    }

    @Override
    public void onClick(View view) {
        this.chatActivity._lambda$setupSendMessageOnClickListener$9(view);
    }
}
