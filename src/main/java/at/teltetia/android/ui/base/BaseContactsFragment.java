/*
 * Base for list fragments of contacts or conversations: createAdapter builds a
 * ContactsAndConversationsAdapter from the inherited activity, with its mode taken from the
 * subclass's isConversationsMode.
 */
package at.teltetia.android.ui.base;

import android.os.Bundle;

import at.teltetia.android.adapter.AstroBaseAdapter;
import at.teltetia.android.adapter.ContactsAndConversationsAdapter;

public abstract class BaseContactsFragment extends BaseListFragment {

    protected abstract boolean isConversationsMode();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected AstroBaseAdapter createAdapter() {
        return new ContactsAndConversationsAdapter(activity, isConversationsMode());
    }
}
