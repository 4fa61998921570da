/*
 * Wraps a ChatActivity as a View.OnClickListener whose onClick forwards the clicked view to the
 * activity's _lambda$setupCameraOnClickListener$11; lambdaFactory$ is the only public way to build
 * one.
 */
package at.teltetia.android.ui.activity;

import android.view.View;

final class ChatActivity$$Lambda$13 implements View.OnClickListener {
    private final ChatActivity chatActivity;

    private ChatActivity$$Lambda$13(ChatActivity chatActivity) {
        this.chatActivity = chatActivity;
    }

    private static View.OnClickListener create(ChatActivity chatActivity) {
        return new ChatActivity$$Lambda$13(chatActivity);
    }

    public static View.OnClickListener lambdaFactory$(ChatActivity chatActivity) {
        return create(chatActivity);
    }

    @Override
    public void onClick(View view) {
        this.chatActivity._lambda$setupCameraOnClickListener$11(view);
    }
}
