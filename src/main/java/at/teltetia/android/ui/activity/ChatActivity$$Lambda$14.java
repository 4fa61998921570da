/*
 * Adapts a ChatActivity to the IconizedMenu.OnMenuItemClickListener interface by passing each
 * clicked MenuItem to the activity's _lambda$setOnIconizedMenuItemClickListener$12.
 */
package at.teltetia.android.ui.activity;

import android.view.MenuItem;

import at.teltetia.android.view.IconizedMenu;

final class ChatActivity$$Lambda$14 implements IconizedMenu.OnMenuItemClickListener {
    private final ChatActivity chatActivity;

    private ChatActivity$$Lambda$14(ChatActivity chatActivity) {
        this.chatActivity = chatActivity;
    }

    private static IconizedMenu.OnMenuItemClickListener create(ChatActivity chatActivity) {
        return new ChatActivity$$Lambda$14(chatActivity);
    }

    public static IconizedMenu.OnMenuItemClickListener lambdaFactory$(ChatActivity chatActivity) {
        return create(chatActivity);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // The activity's result is returned unchanged, so ChatActivity alone decides whether the
        // click counts as handled.
        return this.chatActivity._lambda$setOnIconizedMenuItemClickListener$12(menuItem);
    }
}
