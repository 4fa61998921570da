/*
 * Adapts a ChatActivity to AdapterView.OnItemClickListener by passing each item click, with its
 * adapter view, clicked view, position and id, unchanged to the activity's
 * _lambda$setupListOnItemClickListener$8.
 */
package at.teltetia.android.ui.activity;

import android.view.View;
import android.widget.AdapterView;

final class ChatActivity$$Lambda$10 implements AdapterView.OnItemClickListener {
    /**
     * The activity that receives every forwarded click; it is fixed at construction.
     */
    private final ChatActivity chatActivity;

    private ChatActivity$$Lambda$10(ChatActivity chatActivity) {
        this.chatActivity = chatActivity;
    }

    private static AdapterView.OnItemClickListener create(ChatActivity chatActivity) {
        return new ChatActivity$$Lambda$10(chatActivity);
    }

    /**
     * This is the only public way to get an instance, and it delegates to the private create.
     */
    public static AdapterView.OnItemClickListener lambdaFactory$(ChatActivity chatActivity) {
        return create(chatActivity);
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        this.chatActivity._lambda$setupListOnItemClickListener$8(adapterView, view, position, id);
    }
}
