/*
 * Adapts a ChatActivity to TextView.OnEditorActionListener by forwarding the text view, action id
 * and key event of each editor action to the activity's _lambda$setupOnEditorActionListener$15.
 */
package at.teltetia.android.ui.activity;

import android.view.KeyEvent;
import android.widget.TextView;

final class ChatActivity$$Lambda$16 implements TextView.OnEditorActionListener {
    private final ChatActivity chatActivity;

    private ChatActivity$$Lambda$16(ChatActivity chatActivity) {
        this.chatActivity = chatActivity;
    }

    private static TextView.OnEditorActionListener create(ChatActivity chatActivity) {
        return new ChatActivity$$Lambda$16(chatActivity);
    }

    public static TextView.OnEditorActionListener lambdaFactory$(ChatActivity chatActivity) {
        return create(chatActivity);
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // The activity's boolean is returned unchanged. The key event, which Android passes as
        // null for actions not started by a key, is forwarded as is.
        return this.chatActivity._lambda$setupOnEditorActionListener$15(textView, actionId, keyEvent);
    }
}
