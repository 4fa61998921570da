/*
 * Makes a ChatActivity usable as a View.OnClickListener: a click hands its view to
 * _lambda$setupOnMainFrameClicklistener$13 on that activity. New instances come through
 * lambdaFactory$, because the constructor and create are private.
 */
package at.teltetia.android.ui.activity;

import android.view.View;

final class ChatActivity$$Lambda$15 implements View.OnClickListener {
    private final ChatActivity chatActivity;

    private ChatActivity$$Lambda$15(ChatActivity chatActivity) {
        this.chatActivity = chatActivity;
    }

    private static View.OnClickListener create(ChatActivity chatActivity) {
        return new ChatActivity$$Lambda$15(chatActivity);
    }

    public static View.OnClickListener lambdaFactory$(ChatActivity chatActivity) {
        return create(chatActivity);
    }

    @Override
    public void onClick(View view) {
        this.chatActivity._lambda$setupOnMainFrameClicklistener$13(view);
    }
}
