/*
 * Binds a ChatActivity together with a String, so that a later click calls the activity's
 * _lambda$expandControlButtons$2 with that string and the clicked view.
 */
package at.teltetia.android.ui.activity;

import android.view.View;

final class ChatActivity$$Lambda$4 implements View.OnClickListener {
    private final ChatActivity chatActivity;
    /**
     * Fixed when the listener is built, so each click reuses the same string instead of reading a
     * fresh one.
     */
    private final String text;

    private ChatActivity$$Lambda$4(ChatActivity chatActivity, String text) {
        this.chatActivity = chatActivity;
        this.text = text;
    }

    private static View.OnClickListener create(ChatActivity chatActivity, String text) {
        return new ChatActivity$$Lambda$4(chatActivity, text);
    }

    public static View.OnClickListener lambdaFactory$(ChatActivity chatActivity, String text) {
        return create(chatActivity, text);
    }

    @Override
    public void onClick(View view) {
        this.chatActivity._lambda$expandControlButtons$2(this.text, view);
    }
}
