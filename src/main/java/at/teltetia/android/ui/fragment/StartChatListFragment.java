/*
 * Lists the device's contacts so the user can open a conversation with one, or a phone call in
 * calls mode, loading rows through a CursorLoader on the contacts content URI. onResume starts or
 * restarts the loader, onCreateLoader builds the SQL selection from the filter flag, the
 * invitation preference and the search query, and onLoadFinished switches between the list, a
 * loading layout and an empty view. Long-press selection runs a modal action mode that tracks
 * checked contacts, shows block or unblock actions, and opens confirmation dialogs whose answer
 * returns through onDialogPositiveButtonPressed. mSelectedContact is shared by selection,
 * showDialog and that callback.
 */
package at.teltetia.android.ui.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.teltetia.android.R;
import at.teltetia.android.data.Contact;
import at.teltetia.android.data.Conversation;
import at.teltetia.android.data.PhoneCallAggregation;
import at.teltetia.android.db.contentprovider.AstroChatContentProvider;
import at.teltetia.android.db.database.AstroDBOperations;
import at.teltetia.android.db.query.AstroQueries;
import at.teltetia.android.listener.OnDialogDismissListener;
import at.teltetia.android.registration.ui.activity.RegistrationActivity;
import at.teltetia.android.ui.activity.DialPadActivity;
import at.teltetia.android.ui.base.BaseContactsFragment;
import at.teltetia.android.ui.dialog.BlockContactConfirmationDialog;
import at.teltetia.android.ui.dialog.DeleteContactConfirmatioDialog;
import at.teltetia.android.ui.dialog.UnblockContactConfirmationDialog;
import at.teltetia.android.ui.dialog.VerificationDialogFragment;

import java.util.ArrayList;
import java.util.Set;

public class StartChatListFragment extends BaseContactsFragment implements
        AbsListView.MultiChoiceModeListener, OnDialogDismissListener {
    /**
     * Loader id for this fragment; onCreateLoader builds a loader only when the requested id
     * equals getLoaderId, which returns this value.
     */
    private static final int LOADER_ID = 3;
    /**
     * Request code passed with setTargetFragment to the block and unblock dialogs so they can call
     * back into this fragment.
     */
    private static final int DIALOG_FRAGMENT = 3;

    /**
     * When true, the query keeps only rows with isAstroUser=1; flipped only by
     * handleFilterMenuItemClick, which also reloads.
     */
    private boolean mFilterAstroContacts = false;
    /**
     * Set when an unfiltered load returns no rows and cleared when a load returns rows; while set,
     * the filtered empty state hides the invite button.
     */
    private boolean isEmptyContactBook = false;

    /**
     * Suffix excluded from contactNumber with NOT LIKE, so matching rows never reach the list;
     * assigned in onViewCreated, before onResume starts the loader.
     */
    private String botMsisdn;

    private MenuItem mFilterMenuItem;
    private RelativeLayout mHeaderLayout;
    private RelativeLayout mLoadingLayout;

    /**
     * Contacts checked in the current action mode; emptied in onDestroyActionMode.
     */
    private ArrayList<Contact> mSelectedContacts = new ArrayList<>();
    /**
     * Contact that the block or unblock dialog names and that the positive-button callback acts
     * on.
     */
    private Contact mSelectedContact;
    /**
     * Numbers captured when delete is chosen; consumed and reset to null by
     * deleteSelectedContacts.
     */
    private String[] mContactsSelectedForDeletionMsisdns;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,Bundle savedInstanceState) {
        View contentView = super.onCreateView(inflater,parent,savedInstanceState);
        // The header only exists in calls mode after the first sync; otherwise mHeaderLayout stays
        // null, which is why onLoadFinished null-checks it.
        if (preferencesManager.isCallsDrawerItemPressed() && preferencesManager.isFirstContactsSyncCompleted()) {
            mHeaderLayout = (RelativeLayout) contentView.findViewById(R.id.contact_list_header_layout);
            mHeaderLayout.setVisibility(View.VISIBLE);
            mHeaderLayout.setOnClickListener(headerViewListener());
        }
        contentView.findViewById(R.id.floating_button).setVisibility(View.GONE);
        mLoadingLayout = (RelativeLayout) contentView.findViewById(R.id.contacts_loading_layout);

        // Without this the framework never calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ImageView imageView = (ImageView) emptyView.findViewById(R.id.activity_existing_chats_start_chat_image);

        // Until the first contacts sync completes the loading layout covers the list;
        // onLoadFinished repeats the same check after each load.
        if (!preferencesManager.isFirstContactsSyncCompleted()) {
            mLoadingLayout.setVisibility(View.VISIBLE);
        } else {
            mLoadingLayout.setVisibility(View.GONE);
        }
        emptyView.setVisibility(View.GONE);

        // The empty view's picture and texts depend on whether a contact invitation is pending.
        if (preferencesManager.isContactInvitationPending()) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.img_emptystate_invite));
            emptyViewTitle.setText(R.string.invite_contact_empty_view_title);
            emptyViewMessage.setText(R.string.invite_contacts_empty_view_message);
        } else {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.img_emptystate_noastrocontacts));
            emptyViewTitle.setText(R.string.main_activity_empty_view_title);
            emptyViewMessage.setText(R.string.empty_screen_filter_on_invite_message);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        // Modal multiple choice: a long press starts an action mode whose callbacks are this
        // fragment's MultiChoiceModeListener methods.
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        getListView().setMultiChoiceModeListener(this);
        botMsisdn = String.valueOf(43753);
    }

    @Override
    public void onResume() {
        // Restarting an existing loader, rather than initLoader, reruns the query so a return to
        // this fragment picks up the current filter and search text instead of the cached cursor.
        if (selectedItem == 0) {
            Loader contactsLoader = getLoaderManager().getLoader(getLoaderId());
            if (contactsLoader != null) {
                getLoaderManager().restartLoader(getLoaderId(), null, this);
            } else {
                getLoaderManager().initLoader(getLoaderId(), null, this);
            }
        }
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // No filter menu in calls mode, so mFilterMenuItem stays null there.
        if (!preferencesManager.isCallsDrawerItemPressed()) {
            inflater.inflate(R.menu.fragment_start_chat_menu, menu);

            mFilterMenuItem = menu.findItem(R.id.action_filter_astro_contacts);

            // While an invitation is pending the unfiltered query already restricts to
            // isAstroUser=0, and the filter item is hidden.
            if (preferencesManager.isContactInvitationPending() && mFilterMenuItem != null) {
                mFilterMenuItem.setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The super call's result is discarded; the default branch calls it again and returns that
        // result.
        super.onOptionsItemSelected(item);

        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_filter_astro_contacts:
                // Unregistered users get the verification dialog instead of a filter change.
                if (!preferencesManager.isUserRegistered()) {
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    VerificationDialogFragment fragment = new VerificationDialogFragment();
                    fragment.show(ft, "VerificationDialogFragment");
                } else {
                    handleFilterMenuItemClick();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * The icon shows the state being switched to: with the filter on, the off icon is set and the
     * flag becomes false. The restart makes onCreateLoader rebuild the selection with the new
     * flag. mFilterMenuItem must be non-null here.
     */
    private void handleFilterMenuItemClick() {
        if (mFilterAstroContacts) {
            mFilterMenuItem.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_astro_off));
        } else {
            mFilterMenuItem.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_astro_on));
        }
        mFilterAstroContacts = !mFilterAstroContacts;
        getLoaderManager().restartLoader(getLoaderId(), null, this);
    }

    private void showDialog(String which) {
        DialogFragment fragment = null;
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

        // A dialog already registered under this tag is removed in the same transaction that
        // shows the new one, so a second call never stacks a duplicate.
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag(which);
        // The removal and the new dialog share one transaction, and that transaction goes on the
        // back stack.
        if (prev != null) {
            ft.remove(prev);
            ft.addToBackStack(null);
        }
        {
            // The tag chooses the dialog class and is also the fragment tag. Block and unblock
            // dialogs get the selected contact's name and this fragment as target; an unknown tag
            // leaves fragment null and nothing is shown.
            switch (which) {
                case "DeleteContactConfirmationDialog":
                    fragment = new DeleteContactConfirmatioDialog();
                    break;
                case "BlockContactConfirmationDialog":
                    fragment = new BlockContactConfirmationDialog();
                    Bundle arguments = new Bundle();
                    arguments.putString("user", mSelectedContact.name);
                    arguments.putString("numberType", "fragment");
                    fragment.setArguments(arguments);
                    fragment.setTargetFragment(StartChatListFragment.this, DIALOG_FRAGMENT);
                    break;
                case "UnblockContactConfirmationDialog":
                    fragment = new UnblockContactConfirmationDialog();
                    Bundle arguments2 = new Bundle();
                    arguments2.putString("user", mSelectedContact.name);
                    arguments2.putString("numberType", "fragment");
                    fragment.setArguments(arguments2);
                    fragment.setTargetFragment(StartChatListFragment.this, DIALOG_FRAGMENT);
                    break;
            }

            if (fragment != null) {
                fragment.show(ft, which);
            }
        }
    }

    /**
     * Deletes conversations from the chosen senders and marks those contacts deleted; because the
     * loader selects isDeleted=0 they drop out on the next load. A null array does nothing, and
     * resetting it makes a repeated call a no-op.
     */
    public void deleteSelectedContacts() {
        if (mContactsSelectedForDeletionMsisdns != null) {
            AstroDBOperations.deleteConversationsBySenderMsisdn(getActivity(), mContactsSelectedForDeletionMsisdns);
            AstroDBOperations.setAstroContactsDeleted(getActivity(), mContactsSelectedForDeletionMsisdns);
        }
        mContactsSelectedForDeletionMsisdns = null;
    }

    /**
     * Visible rows come from the list's children; other positions get a fresh view from the
     * adapter with no convertView. Example: first visible 10 with 5 children gives last 14, so
     * position 12 is child 2 and position 20 is built by the adapter.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    private void setEmptyLayoutSearchViewMargins(int top, int bottom) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) emptyView.getLayoutParams();
        layoutParams.setMargins(0, top, 0, bottom);
        emptyView.setLayoutParams(layoutParams);
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // The action mode title shows how many rows are checked.
        mode.setTitle(String.valueOf(getListView().getCheckedItemCount()));

        // The contact is resolved through the row view's tag, not through the cursor.
        View view = getViewByPosition(position, getListView());
        Contact contact = adapter.getContactByViewHolderTag(view.getTag());
        mSelectedContact = contact;
        if (checked) {
            mSelectedContacts.add(contact);
        } else if (mSelectedContacts.contains(contact)) {
            mSelectedContacts.remove(contact);
        }

        // The adapter keeps its own selection, which the delete action reads through
        // getSelectedItemsContactMsisdns.
        adapter.toggleSelection(position, view.getTag());
        // Invalidating triggers onPrepareActionMode, so block and unblock visibility follows the
        // selection.
        mode.invalidate();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.activity_start_chat_context_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        MenuItem blockMenuItem = menu.findItem(R.id.action_block_contact);
        MenuItem unblockMenuItem = menu.findItem(R.id.action_unblock_contact);

        // None or several selected hides both actions; one app user shows block or unblock
        // depending on the blocked-number lookup; one non-user leaves both items as they are.
        if (mSelectedContacts.size() > 0) {
            if (mSelectedContacts.size() > 1) {
                blockMenuItem.setVisible(false);
                unblockMenuItem.setVisible(false);
            } else if (mSelectedContacts.get(0).isAstroUser) {
                if (AstroQueries.isBlockedMsisdn(getActivity(), 
                        mSelectedContacts.get(0).msisdn)) {
                    blockMenuItem.setVisible(false);
                    unblockMenuItem.setVisible(true);
                } else {
                    blockMenuItem.setVisible(true);
                    unblockMenuItem.setVisible(false);
                }
            }
        } else {
            blockMenuItem.setVisible(false);
            unblockMenuItem.setVisible(false);
        }
        // Normal transcript mode stops the list jumping to the bottom while selecting;
        // onDestroyActionMode restores always-scroll.
        getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean result = false;
        // Block and unblock are offered for one selected contact only: the one still selected.
        mSelectedContact = mSelectedContacts.get(0);
        switch (item.getItemId()) {
            case R.id.action_block_contact:
                showDialog("BlockContactConfirmationDialog");
                result = true;
                break;
            case R.id.action_unblock_contact:
                showDialog("UnblockContactConfirmationDialog");
                result = true;
                break;
            // The numbers are copied into an array before mode.finish, because finishing calls
            // onDestroyActionMode, which clears the adapter's selection.
            case R.id.action_delete_contact:
                Set<String> contacts = adapter.getSelectedItemsContactMsisdns();
                mContactsSelectedForDeletionMsisdns = new String[contacts.size()];
                contacts.toArray(mContactsSelectedForDeletionMsisdns);
                showDialog("DeleteContactConfirmationDialog");
                mode.finish();
                result = true;
                break;
        }
        return result;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clears both the adapter's selection and this fragment's list so the next action mode
        // starts empty.
        adapter.removeSelection();
        mSelectedContacts.clear();
        mSelectedContact = null;
        getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        CursorLoader cursorLoader = null;

        if (id == getLoaderId()) {
            Uri uri = AstroChatContentProvider.CONTENT_URI_ASTRO_CONTACTS;
            // Example selection with the filter off, no pending invitation and no search:
            // "isDeleted=0 AND contactNumber NOT LIKE '%43753'". With the filter on, " AND
            // isAstroUser=1" is appended; searching "ann" adds "displayName LIKE '%ann%' COLLATE
            // NOCASE".
            String selection = "isDeleted=0";
            selection += " AND contactNumber NOT LIKE " + "'%" + botMsisdn + "'";
            if (mFilterAstroContacts) {
                selection += " AND isAstroUser=1";
            } else {
                if (preferencesManager.isContactInvitationPending()) {
                    selection += " AND isAstroUser=0";
                }
            }

            if (query != null) {
                // The search text is escaped so it stays a single SQL string literal
                String searchQuerySelection  = "displayName LIKE " + DatabaseUtils.sqlEscapeString("%" + query + "%") + " COLLATE NOCASE";
                selection = (selection == null) ? searchQuerySelection : selection + " AND " + searchQuerySelection;
            }

            String[] projection = AstroChatContentProvider.ASTRO_CONTACTS_PROJECTION;
            // lower() makes the order case-insensitive by display name.
            String sortBy = "lower(displayName)";
            cursorLoader = new CursorLoader(getActivity(), uri, projection, selection, null, sortBy);
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        ImageView emptyViewImage = (ImageView) emptyView.findViewById(R.id.activity_existing_chats_start_chat_image);
        TextView emptyViewTitle = (TextView) emptyView.findViewById(R.id.main_activity_empty_view_title);
        TextView emptyViewMessage = (TextView) emptyView.findViewById(R.id.main_activity_empty_view_message);
        Button emptyViewInviteButton = (Button) emptyView.findViewById(R.id.main_activity_empty_view_invite_button);

        // For no rows: before the first sync the loading layout stays; after it, the filtered
        // state shows "no contacts" with an optional invite button, and the unfiltered state shows
        // "no results" and sets isEmptyContactBook.
        if (data == null || data.getCount() == 0) {
            if (!preferencesManager.isFirstContactsSyncCompleted()) {
                mLoadingLayout.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.INVISIBLE);
            } else {
                mLoadingLayout.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);

                if (mFilterAstroContacts) {
                    emptyViewImage.setVisibility(View.VISIBLE);
                    emptyViewTitle.setVisibility(View.VISIBLE);
                    emptyViewImage.setImageDrawable(getResources().getDrawable(R.drawable.img_emptystate_noastrocontacts));
                    emptyViewTitle.setText(getResources().getString(R.string.no_astro_chat_contacts));
                    emptyViewMessage.setText(getResources().getString(R.string.empty_screen_filter_on_invite_message));

                    // The invite button is hidden during a search or after an unfiltered load came
                    // back empty.
                    if (query != null || isEmptyContactBook) {
                        emptyViewInviteButton.setVisibility(View.INVISIBLE);
                    } else {
                        emptyViewInviteButton.setVisibility(View.VISIBLE);
                        emptyViewInviteButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Marking an invitation pending and turning the filter off makes
                                // the restarted load select isAstroUser=0 rows.
                                preferencesManager.setContactInvitationPending(true);
                                if (mFilterMenuItem != null) {
                                    handleFilterMenuItemClick();
                                }
                            }
                        });
                    }
                } else {
                    // On one device manufacturer an empty unfiltered list also shows a toast
                    // pointing to the contacts permission.
                    if (android.os.Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
                        Toast.makeText(getActivity(),"Check your permission list for Contacts in device settings panel.", Toast.LENGTH_SHORT).show();
                    }
                    emptyViewInviteButton.setVisibility(View.INVISIBLE);
                    emptyViewImage.setVisibility(View.VISIBLE);
                    emptyViewTitle.setVisibility(View.VISIBLE);
                    emptyViewImage.setImageDrawable(getResources().getDrawable(R.drawable.img_emptystate_nocontactsfound));
                    emptyViewTitle.setText(getResources().getString(R.string.start_conversation_search_view_no_results));
                    isEmptyContactBook = true;
                }
            }
        } else {
            // With rows present, every part of the empty view is hidden and, after the first sync,
            // the loading layout too.
            emptyViewInviteButton.setVisibility(View.INVISIBLE);
            emptyViewImage.setVisibility(View.INVISIBLE);
            emptyViewTitle.setVisibility(View.INVISIBLE);
            emptyViewMessage.setVisibility(View.INVISIBLE);

            if (data.getCount() > 0) {
                mLoadingLayout.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                isEmptyContactBook = false;
            } else if (preferencesManager.isFirstContactsSyncCompleted()){
                mLoadingLayout.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                mLoadingLayout.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        }

        // During a search the header and empty message hide and the empty view gets 25 px top and
        // 200 px bottom margins; otherwise margins and title reset, only when the header exists.
        if (query != null) {
            if (mHeaderLayout != null) {
                mHeaderLayout.setVisibility(View.GONE);
            }
            emptyViewMessage.setVisibility(View.INVISIBLE);
            setEmptyLayoutSearchViewMargins(25, 200);
        } else {
            if (mHeaderLayout != null) {
                mHeaderLayout.setVisibility(View.VISIBLE);
                emptyViewMessage.setVisibility(View.VISIBLE);
                setEmptyLayoutSearchViewMargins(0, 0);
                emptyViewTitle.setText(getResources().getString(R.string.main_activity_empty_view_title));
            }
        }
    }

    @Override
    public void onDialogPositiveButtonPressed(Class dialog) {
        // Block inserts the selected contact into the blocked table and unblock removes it by
        // number; every answer, including from the delete dialog, ends with the activity's back
        // handling.
        if (dialog.equals(BlockContactConfirmationDialog.class)) {
            AstroDBOperations.insertBlockedUserToDB(getActivity(), mSelectedContact);
        } else if (dialog.equals(UnblockContactConfirmationDialog.class)) {
            AstroDBOperations.deleteblockUserFromDB(getActivity(), new String[] {mSelectedContact.msisdn});
        }
        getActivity().onBackPressed();
    }

    @Override
    public void onDialogNegativeButtonPressed(Class dialog) {
        getActivity().onBackPressed();
    }

    @Override
    public int getLoaderId() {
        return LOADER_ID;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The contact comes from the row's view tag. Calls mode sends unregistered users to
        // registration and otherwise passes the call aggregation for the number; chat mode uses
        // the adapter's conversation or queries one by number.
        Contact contact = adapter.getContactByViewHolderTag(view.getTag());

        if (preferencesManager.isCallsDrawerItemPressed()) {
            // User is not registered yet
            if (!preferencesManager.isUserRegistered()) {
                Intent intent = new Intent(activity, RegistrationActivity.class);
                startActivity(intent);
            } else {
                PhoneCallAggregation phoneCallAggregation = AstroQueries.queryPhoneCallAggregationByMsisdn(activity,contact.msisdn);
                listener.onContactSelectedToStartOrViewPhoneCall(contact,phoneCallAggregation);
            }
        } else {
            Conversation conversation = adapter.getConversationByViewHolderTag(view.getTag());
            if (conversation == null) {
                conversation = AstroQueries.queryConversationByMsisdn(activity, contact.msisdn);
            }
            listener.onContactSelectedToStartOrViewConversation(contact, conversation);
        }
    }

    @Override
    protected boolean isConversationsMode() {
        return true;
    }

    /**
     * Header click: unregistered users go to registration, others open the dial pad with request
     * code 300.
     */
    private View.OnClickListener headerViewListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!preferencesManager.isUserRegistered()) {
                    Intent intent = new Intent(getActivity(), RegistrationActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), DialPadActivity.class);
                    startActivityForResult(intent, 300);
                }
            }
        };
    }
}
