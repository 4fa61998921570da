/*
 * Shows aggregated phone-call history in a list loaded through a CursorLoader from the content
 * provider, optionally filtered by the search query. onLoadFinished either hands the cursor to the
 * adapter or sets up the empty state. A modal multi-choice action mode keeps two records of the
 * selection: the contacts in mSelectedContacts and the adapter's own row selection. The contact
 * list decides whether block or unblock is offered. Block and unblock open a confirmation dialog
 * that targets this fragment, and the positive callback writes the change to the database using
 * mSelectedContact. Delete removes rows by the adapter's selected database ids.
 */
package at.teltetia.android.ui.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import at.teltetia.android.R;
import at.teltetia.android.adapter.AstroBaseAdapter;
import at.teltetia.android.adapter.PhoneCallHistoryAdapter;
import at.teltetia.android.application.PreferencesManager;
import at.teltetia.android.data.Contact;
import at.teltetia.android.data.PhoneCallAggregation;
import at.teltetia.android.db.contentprovider.AstroChatContentProvider;
import at.teltetia.android.db.database.AstroDBOperations;
import at.teltetia.android.db.query.AstroQueries;
import at.teltetia.android.listener.OnDialogDismissListener;
import at.teltetia.android.ui.activity.StartChatActivity;
import at.teltetia.android.ui.base.BaseListFragment;
import at.teltetia.android.ui.dialog.BlockContactConfirmationDialog;
import at.teltetia.android.ui.dialog.UnblockContactConfirmationDialog;

import java.util.ArrayList;
import java.util.Set;

public class PhoneCallsFragment extends BaseListFragment implements AbsListView.MultiChoiceModeListener, AbsListView.OnScrollListener, OnDialogDismissListener {

    /**
     * The loader id is returned by getLoaderId and compared again in onCreateLoader.
     */
    private static final int LOADER_ID = 4;
    /**
     * This request code is passed with setTargetFragment to both confirmation dialogs.
     */
    private static final int DIALOG_FRAGMENT = 5;

    public static final String FRAGMENT_TAG = "PhoneCallsFragment";

    private Contact mSelectedContact;
    private ArrayList<Contact> mSelectedContacts = new ArrayList<>();

    private ImageView mStartConversationFloatingButton;
    private ImageView mOfferwallFloatingBtn;

    private boolean mFloatingButtonVisible = true;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        PreferencesManager.getInstance(getActivity()).setCallsDrawerItemPressed(true);


        // getView() is non-null here because onActivityCreated runs after the view has been
        // created.
        mStartConversationFloatingButton = (ImageView) getView().findViewById(R.id.floating_button);
        mStartConversationFloatingButton.setVisibility(View.VISIBLE);
        mStartConversationFloatingButton.setImageResource(R.drawable.btn_floating_startcall);

        mStartConversationFloatingButton.setOnClickListener(view -> startActivity(new Intent(getActivity(), StartChatActivity.class)));

        // The empty-state image is also clickable and opens the same start screen as the floating
        // button.
        emptyViewImage.setImageResource(R.drawable.img_emptystate_nocalls);

        emptyViewImage.setOnClickListener(view -> startActivity(new Intent(getActivity(), StartChatActivity.class)));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        getListView().setMultiChoiceModeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void setEmptyLayoutSearchViewMargins(int topMargin, int bottomMargin) {
        // The cast requires the empty view's parent to be a RelativeLayout. setMargins takes pixel
        // values.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) emptyView.getLayoutParams();
        params.setMargins(0, topMargin, 0, bottomMargin);
        emptyView.setLayoutParams(params);
    }

    /**
     * Returns the live row for a visible position and otherwise builds a detached view from the
     * adapter. For example, with the first visible position at 10 and 5 children, positions 10 to
     * 14 are visible. Position 12 gives child index 2, while position 20 goes to adapter.getView
     * with no view to reuse.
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

    /**
     * The tag names both the dialog to build and its fragment tag. A tag other than the two known
     * ones leaves dialogFragment null, and nothing is shown.
     */
    private void showDialog(String string) {
        DialogFragment dialogFragment = null;

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // A fragment already registered under this tag is queued for removal in the same
        // transaction that shows the new dialog.
        Fragment oldFragment = getActivity().getSupportFragmentManager().findFragmentByTag(string);
        if (oldFragment != null) {
            transaction.remove(oldFragment);
            transaction.addToBackStack(null);

        }
        {
            switch (string) {
                case "BlockContactConfirmationDialog":
                    dialogFragment = new BlockContactConfirmationDialog();

                    Bundle args = new Bundle();
                    // mSelectedContact must already be set; onActionItemClicked sets it just
                    // before calling this method.
                    args.putString("user", mSelectedContact.name);
                    args.putString("numberType", "fragment");
                    dialogFragment.setArguments(args);

                    // The dialog is pointed back at this fragment so it can reach the
                    // OnDialogDismissListener callbacks below.
                    dialogFragment.setTargetFragment(PhoneCallsFragment.this, DIALOG_FRAGMENT);
                    break;
                case "UnblockContactConfirmationDialog":
                    dialogFragment = new UnblockContactConfirmationDialog();

                    Bundle args_unblock = new Bundle();
                    args_unblock.putString("user", mSelectedContact.name);
                    args_unblock.putString("numberType", "fragment");
                    dialogFragment.setArguments(args_unblock);

                    dialogFragment.setTargetFragment(PhoneCallsFragment.this, DIALOG_FRAGMENT);
                    break;
            }
            if (dialogFragment != null) {
                // show(transaction, tag) commits the transaction, including any queued removal of
                // the old dialog.
                dialogFragment.show(transaction, string);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        CursorLoader cursorLoader = null;

        // Any loader id other than LOADER_ID gets a null loader.
        if (id == getLoaderId()) {
            Uri baseUri = AstroChatContentProvider.CONTENT_URI_PHONE_CALL_AGGREGATIONS;
            String selection = null;
            String[] selectionArgs = null;

            // The query is bound as an argument, not joined into the SQL text. For example, the
            // query "ann" becomes "%ann%" and matches "Joanna" regardless of case.
            if (query != null) {
                selection = "calledContactName LIKE ? COLLATE NOCASE";
                selectionArgs = new String[]{"%" + query + "%"};
            }
            // Rows come newest first by orderTimestamp.
            cursorLoader = new CursorLoader(getActivity(), baseUri, AstroChatContentProvider.PHONE_CALL_AGGREGATIONS_PROJECTION, selection, selectionArgs, "orderTimestamp DESC");
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null or empty cursor clears the adapter and shows the empty state. The search variant
        // and the no-calls variant differ in margins, texts and image.
        if (data == null || data.getCount() == 0) {
            adapter.swapCursor(null);
            emptyViewImage.setVisibility(View.VISIBLE);
            emptyViewTitle.setVisibility(View.VISIBLE);
            if (query != null) {
                // When a search found nothing, the empty view is pushed 25 px down and given 200
                // px of bottom space, and the message line is hidden.
                setEmptyLayoutSearchViewMargins(25, 200);
                emptyViewMessage.setVisibility(View.INVISIBLE);
                emptyViewTitle.setText(getResources().getString(R.string.calls_list_search_view_no_results));
                emptyViewImage.setImageDrawable(getResources().getDrawable(R.drawable.img_emptystate_nocallsfound));
            } else {
                setEmptyLayoutSearchViewMargins(0, 0);
                emptyViewMessage.setVisibility(View.VISIBLE);
                emptyViewMessage.setText(getResources().getString(R.string.calls_list_empty_view_message));
                emptyViewTitle.setText(getResources().getString(R.string.calls_list_empty_view_title));
                emptyViewImage.setImageDrawable(getResources().getDrawable(R.drawable.img_emptystate_nocalls));
            }
        } else {
            // With data present, all empty-state views are hidden before the cursor is swapped in.
            emptyViewImage.setVisibility(View.INVISIBLE);
            emptyViewTitle.setVisibility(View.INVISIBLE);
            emptyViewMessage.setVisibility(View.INVISIBLE);
            adapter.swapCursor(data);
        }
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // The title counts checked rows.
        mode.setTitle(String.valueOf(getListView().getCheckedItemCount()));

        // For an off-screen position this is a freshly built view. Only its tag is used, to find
        // the contact.
        View selectedView = getViewByPosition(position, getListView());
        Contact selectedContact = adapter.getContactByViewHolderTag(selectedView.getTag());
        // mSelectedContact always follows the most recently toggled row, whether that row was
        // checked or unchecked.
        mSelectedContact = selectedContact;
        if (checked) {
            mSelectedContacts.add(selectedContact);
        } else {
            // Unchecking removes the first matching contact from the list, if one is present.
            if (mSelectedContacts.contains(selectedContact)) {
                mSelectedContacts.remove(selectedContact);
            }
        }

        // The adapter keeps its own selection, which is later used for delete and cleared in
        // onDestroyActionMode.
        adapter.toggleSelection(position, selectedView.getTag());
        // Invalidating the action mode calls onPrepareActionMode again so the block/unblock items
        // match the new selection.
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
        MenuItem item_block_contact = menu.findItem(R.id.action_block_contact);
        MenuItem item_unblock_contact = menu.findItem(R.id.action_unblock_contact);

        // Two or more selected contacts hide both items. For exactly one contact, the blocked
        // state decides which item shows, but only if that contact is an app user. Otherwise the
        // visibility set by the inflated menu stays.
        if (mSelectedContacts.size() > 0) {
            if (mSelectedContacts.size() > 1) {
                item_block_contact.setVisible(false);
                item_unblock_contact.setVisible(false);
            } else {
                if (mSelectedContacts.get(0).isAstroUser) {
                    if (AstroQueries.isBlockedMsisdn(getActivity(), mSelectedContacts.get(0).msisdn)) {
                        item_block_contact.setVisible(false);
                        item_unblock_contact.setVisible(true);
                    } else {
                        item_block_contact.setVisible(true);
                        item_unblock_contact.setVisible(false);
                    }
                }
            }
        } else {
            item_block_contact.setVisible(false);
            item_unblock_contact.setVisible(false);
        }
        // While the action mode is active, the list does not jump to the bottom on data changes.
        // onDestroyActionMode restores always-scroll.
        getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean result = true;

        // Block and unblock are offered for one selected contact only: the one still selected.
        // Delete uses every database id the adapter has marked as selected.
        mSelectedContact = mSelectedContacts.get(0);

        switch (item.getItemId()) {
            case R.id.action_block_contact:
                showDialog("BlockContactConfirmationDialog");
                break;
            case R.id.action_unblock_contact:
                showDialog("UnblockContactConfirmationDialog");
                break;
            case R.id.action_delete_contact:
                // The adapter's selected ids are copied into an array for the delete call.
                // finish() then ends the action mode, which clears both selection records.
                Set<String> selectedIds = adapter.getSelectedItemsDBIds();
                String[] selectedIdsStringarray = selectedIds.toArray(new String[selectedIds.size()]);
                AstroDBOperations.deletePhoneCallAggregationById(getActivity(), selectedIdsStringarray);
                mode.finish();
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Both selection records and the single-contact field are reset, so the next action mode
        // starts empty.
        adapter.removeSelection();
        mSelectedContacts.clear();
        mSelectedContact = null;
        getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        if (mStartConversationFloatingButton != null) {
            // Each start of a touch scroll flips the floating button. If it is visible, it slides
            // down by 350 px; if it is hidden, it slides back to 0. Cancelling first stops any
            // running animation from fighting the new one.
            if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                if (mFloatingButtonVisible) {
                    mStartConversationFloatingButton.animate().cancel();
                    mStartConversationFloatingButton.animate().translationY(350);
                    mFloatingButtonVisible = false;
                } else {
                    mStartConversationFloatingButton.animate().cancel();
                    mStartConversationFloatingButton.animate().translationY(0);
                    mFloatingButtonVisible = true;
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onDialogPositiveButtonPressed(Class dialogTarget) {
        // Block inserts the selected contact as a blocked user. Unblock deletes by that contact's
        // msisdn wrapped in a one-element array.
        if (dialogTarget.equals(BlockContactConfirmationDialog.class)) {
            AstroDBOperations.insertBlockedUserToDB(getActivity(), mSelectedContact);

        } else if (dialogTarget.equals(UnblockContactConfirmationDialog.class)) {
            String[] string = {mSelectedContact.msisdn};
            AstroDBOperations.deleteblockUserFromDB(getActivity(), string);
        }
        // Both the positive and the negative path end with a back press on the activity.
        getActivity().onBackPressed();
    }

    @Override
    public void onDialogNegativeButtonPressed(Class dialogTarget) {
        getActivity().onBackPressed();
    }

    @Override
    public int getLoaderId() {
        return LOADER_ID;
    }

    @Override
    protected AstroBaseAdapter createAdapter() {
        // `activity` is a field inherited from BaseListFragment.
        return new PhoneCallHistoryAdapter(activity);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The call comes from the row's view-holder tag. When the adapter has none, it is looked
        // up in the database by the contact's msisdn before the listener is told.
        Contact contact = adapter.getContactByViewHolderTag(view.getTag());
        PhoneCallAggregation call = adapter.getPhoneCallByViewHolderTag(view.getTag());

        if (call == null)
            call = AstroQueries.queryPhoneCallAggregationByMsisdn(activity, contact.msisdn);
        listener.onContactSelectedToStartOrViewPhoneCall(contact, call);
    }

}
