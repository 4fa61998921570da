/*
 * Lists conversations from the content provider through a CursorLoader, optionally filtered by the
 * inherited search query, and shows an empty state when nothing matches. A long press starts a
 * multi-choice action mode that collects checked rows in mSelectedContacts. It offers block or
 * unblock only for exactly one checked contact, and delete for all checked conversations except
 * the bot's. Block and unblock confirmations target this fragment and call back
 * onDialogPositiveButtonPressed, which writes to the database and ends the action mode; the action
 * mode's teardown clears all selection state.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import at.teltetia.android.R;
import at.teltetia.android.application.ChatBotManager;
import at.teltetia.android.application.PreferencesManager;
import at.teltetia.android.data.Contact;
import at.teltetia.android.data.Conversation;
import at.teltetia.android.data.Group;
import at.teltetia.android.data.utils.ModelsUtils;
import at.teltetia.android.db.contentprovider.AstroChatContentProvider;
import at.teltetia.android.db.database.AstroDBOperations;
import at.teltetia.android.db.query.AstroQueries;
import at.teltetia.android.listener.OnDialogDismissListener;
import at.teltetia.android.ui.activity.StartChatActivity;
import at.teltetia.android.ui.base.BaseContactsFragment;
import at.teltetia.android.ui.dialog.BlockContactConfirmationDialog;
import at.teltetia.android.ui.dialog.UnblockContactConfirmationDialog;

import java.util.ArrayList;
import java.util.Set;

public class ConversationListFragment extends BaseContactsFragment implements AbsListView.MultiChoiceModeListener, AbsListView.OnScrollListener, OnDialogDismissListener {

	private final static int LOADER_ID = 2;
	public static final String FRAGMENT_TAG = "ConversationListFragment";
	/**
	 * Request code passed with setTargetFragment when this fragment becomes a dialog's listener.
	 */
	private static final int DIALOG_FRAGMENT = 4;
	private ActionMode mActionMode;
	ImageView floatingButton;
	/**
	 * True while the floating button sits at its resting position; onScrollStateChanged flips it
	 * on each touch scroll.
	 */
	boolean floatingButtonVisible = true;
	private ArrayList<Contact> mSelectedContacts = new ArrayList<>();
	/**
	 * The contact a block or unblock dialog acts on. It is set from the first checked contact when
	 * a menu item is clicked, and cleared when the action mode ends.
	 */
	private Contact mSelectedContact;

	private ChatBotManager mChatBotManager;
	private Button emptyButton;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mChatBotManager = ChatBotManager.getInstance();
		PreferencesManager.getInstance(getActivity()).setCallsDrawerItemPressed(false);
		floatingButton = (ImageView) getView().findViewById(R.id.floating_button);
		floatingButton.setVisibility(View.VISIBLE);
		floatingButton.setOnClickListener(setupStartConversationOnClickListener());
		emptyViewImage.setImageResource(R.drawable.img_emptystate);
		emptyViewImage.setOnClickListener(setupStartConversationOnClickListener());
		emptyButton = (Button) emptyView.findViewById(R.id.main_activity_empty_view_invite_button);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		getListView().setMultiChoiceModeListener(this);
	}

	@Override
	public void onResume() {
		// The list reloads only when the base class's selectedItem is 0. An existing loader is
		// restarted so that it queries again on each resume; otherwise the loader is created.
		if (selectedItem == 0) {
			Loader loader = getLoaderManager().getLoader(getLoaderId());
			if (loader != null) {
				getLoaderManager().restartLoader(getLoaderId(), null, this);
			} else {
				getLoaderManager().initLoader(getLoaderId(), null, this);
			}
		}
		super.onResume();
	}

	private void setEmptyLayoutSearchViewMargins(int top, int bottom) {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) emptyView.getLayoutParams();
		layoutParams.setMargins(0, top, 0, bottom);
		emptyView.setLayoutParams(layoutParams);
	}

	private void showDialog(String tag) {
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		DialogFragment dialogFragment = null;
		// if a dialog with the same tag is already open, remove it; otherwise show the new one
		Fragment alreadyExists = getActivity().getSupportFragmentManager().findFragmentByTag(tag);
		if (alreadyExists != null) {
			transaction.remove(alreadyExists);
			transaction.addToBackStack(null);
		} else {
			// The unblock dialog reads the value "fragment" as an instruction to use its target,
			// this fragment, as its listener. The block dialog gets the same two keys, written as
			// literals.
			switch (tag) {
				case "BlockContactConfirmationDialog":
					dialogFragment = new BlockContactConfirmationDialog();
					Bundle args1 = new Bundle();
					args1.putString("user", mSelectedContact.name);
					args1.putString("numberType", "fragment");
					dialogFragment.setArguments(args1);
					dialogFragment.setTargetFragment(this, DIALOG_FRAGMENT);
					break;
				case UnblockContactConfirmationDialog.DIALOG_TAG:
					dialogFragment = new UnblockContactConfirmationDialog();
					Bundle args2 = new Bundle();
					args2.putString(UnblockContactConfirmationDialog.USERNAME_EXTRA, mSelectedContact.name);
					args2.putString(UnblockContactConfirmationDialog.ATTACHED_TYPE, "fragment");
					dialogFragment.setArguments(args2);
					dialogFragment.setTargetFragment(this, DIALOG_FRAGMENT);
					break;
			}
			if (dialogFragment != null)
				dialogFragment.show(transaction, tag);
		}
	}

	public View getViewByPosition(int pos, ListView listView) {
		// Rows on screen are existing children, while other positions are built fresh by the
		// adapter. Example: with first visible position 10 and 5 children, the last is 14, so
		// position 12 returns child 2 and position 20 asks the adapter for a new view.
		final int firstListItemPosition = listView.getFirstVisiblePosition();
		final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

		if (pos < firstListItemPosition || pos > lastListItemPosition) {
			return listView.getAdapter().getView(pos, null, listView);
		} else {
			final int childIndex = pos - firstListItemPosition;
			return listView.getChildAt(childIndex);
		}
	}

	public void notifyDataChanged() {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (floatingButton != null) {
			// Only the start of a finger-driven scroll acts, and each one toggles the button: it
			// slides 350 pixels down, and the next touch scroll brings it back to 0. Cancelling
			// first keeps a running animation from competing with the new one.
			if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
				if (floatingButtonVisible) {
					floatingButton.animate().cancel();
					floatingButton.animate().translationY(350);
					floatingButtonVisible = false;
				} else {
					floatingButton.animate().cancel();
					floatingButton.animate().translationY(0);
					floatingButtonVisible = true;
				}
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onDialogPositiveButtonPressed(Class dialogClass) {
		// Block inserts the selected contact into the blocked table, and unblock deletes it by its
		// msisdn, passed as a one-element array. Finishing the action mode then runs
		// onDestroyActionMode, which clears the selection.
		if (dialogClass.equals(BlockContactConfirmationDialog.class)) {
			AstroDBOperations.insertBlockedUserToDB(getActivity(), mSelectedContact);
		} else if (dialogClass.equals(UnblockContactConfirmationDialog.class)) {
			String[] mSelectedMsisdns = new String[]{mSelectedContact.msisdn};
			AstroDBOperations.deleteblockUserFromDB(getActivity(), mSelectedMsisdns);
		}else if(dialogClass.equals(BlockContactConfirmationDialog.class)){

		}
		mActionMode.finish();
	}

	@Override
	public void onDialogNegativeButtonPressed(Class dialogClass) {
		getActivity().onBackPressed();
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
		// The title shows how many items are checked.
		mode.setTitle(String.valueOf(getListView().getCheckedItemCount()));
		Contact contact;
		// The row's view is fetched by position, off-screen rows included, because the contact is
		// read from its view holder tag.
		View listItem = getViewByPosition(position, getListView());
		contact = adapter.getContactByViewHolderTag(listItem.getTag());
		// The last toggled row becomes mSelectedContact even when it is being unchecked;
		// onActionItemClicked later replaces it with the first checked contact.
		mSelectedContact = contact;
		if (checked) {
			mSelectedContacts.add(contact);
		} else {
			if (mSelectedContacts.contains(contact)) {
				mSelectedContacts.remove(contact);
			}
		}
		adapter.toggleSelection(position, listItem.getTag());
		// Invalidating reruns onPrepareActionMode, so block and unblock visibility follow the new
		// selection.
		mode.invalidate();
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.activity_start_chat_context_menu, menu);
		mActionMode = mode;
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		MenuItem block = menu.findItem(R.id.action_block_contact);
		MenuItem unblock = menu.findItem(R.id.action_unblock_contact);
		// Exactly one checked Astro user shows either block or unblock, depending on whether its
		// msisdn is blocked; more than one, or none, hides both. A single contact that is not an
		// Astro user leaves both items as they were.
		if (mSelectedContacts.size() > 0 && mSelectedContacts.get(0) != null) {
			if (mSelectedContacts.size() > 1) {
				block.setVisible(false);
				unblock.setVisible(false);
			} else {
				if (mSelectedContacts.get(0).isAstroUser) {
					if (AstroQueries.isBlockedMsisdn(getActivity(), mSelectedContacts.get(0).msisdn)) {
						block.setVisible(false);
						unblock.setVisible(true);
					} else {
						block.setVisible(true);
						unblock.setVisible(false);
					}
				}
			}
		} else {
			block.setVisible(false);
			unblock.setVisible(false);
		}
		// While the action mode is open, the list stops jumping to the bottom on new data;
		// onDestroyActionMode restores always-scroll.
		getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		boolean res = false;
		// Block and unblock are offered for one selected contact only: the one still selected.
		mSelectedContact = mSelectedContacts.get(0);
		switch (item.getItemId()) {
			case R.id.action_block_contact:
				showDialog("BlockContactConfirmationDialog");
				res = true;
				break;
			case R.id.action_unblock_contact:
				showDialog(UnblockContactConfirmationDialog.DIALOG_TAG);
				res = true;
				break;
			case R.id.action_delete_contact:
				Set<String> selectedDBIds = adapter.getSelectedItemsDBIds();
				String botConversationId = mChatBotManager.getBotConversationId();
				// The bot conversation's ID is dropped from the set so it is never deleted with
				// the others, and the database is called only when some ID remains.
				if (selectedDBIds.contains(botConversationId)) {
					selectedDBIds.remove(botConversationId);
				}
				String[] conversationIds = new String[selectedDBIds.size()];
				conversationIds = selectedDBIds.toArray(conversationIds);
				if (conversationIds.length > 0) {
					AstroDBOperations.deleteConversationsByConversationId(getActivity(), conversationIds);
				}
				// Delete ends the action mode at once, while block and unblock wait for the
				// dialog's answer.
				mode.finish();
				res = true;
				break;
			default:
				break;
		}
		return res;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		mActionMode = null;
		adapter.removeSelection();
		mSelectedContacts.clear();
		mSelectedContact = null;
		getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		if (id == getLoaderId()) {
			Uri baseUri = AstroChatContentProvider.CONTENT_URI_CONVERSATIONS;
			// With no query, the selection stays empty and all conversations are returned.
			String selection = "";
			// Example: a query of O'Neil becomes LIKE '%O''Neil%', matching member names that
			// contain it in any letter case.
			if (query != null) {
				// escape quotes so the search text stays inside the SQL literal
				selection = "conversationMembersName LIKE '%" + query.replace("'", "''") + "%' COLLATE NOCASE";
			}
			// Rows whose conversationMembers equals this value get 0 from the CASE and sort before
			// all others; within each group, the newest orderTimestamp comes first.
			String orderMsIdStr = String.valueOf(43753);
			String orderBy = "CASE WHEN conversationMembers=" + orderMsIdStr + " THEN 0 ELSE 1 END, orderTimestamp DESC";
			return new CursorLoader(getActivity(), baseUri, AstroChatContentProvider.CONVERSATIONS_PROJECTION, selection, null, orderBy);
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// A missing or empty cursor clears the adapter and shows the empty state. During a search
		// it shows the no-results image and text, with top and bottom margins of 25 and 200 and no
		// invite button. The plain list instead shows the invite button and uses no margins.
		if (data == null || data.getCount() == 0) {
			adapter.swapCursor(null);
			emptyViewImage.setVisibility(View.VISIBLE);
			emptyViewTitle.setVisibility(View.VISIBLE);

			if (query != null) {
				setEmptyLayoutSearchViewMargins(25, 200);
				emptyButton.setVisibility(View.GONE);
				emptyViewImage.setImageDrawable(getResources().getDrawable(R.drawable.img_emptystate_nochatsfound));
				emptyViewTitle.setText(getResources().getString(R.string.existing_chats_search_view_no_results));
			} else {
				setEmptyLayoutSearchViewMargins(0, 0);
				emptyButton.setVisibility(View.VISIBLE);
				emptyViewImage.setImageDrawable(getResources().getDrawable(R.drawable.img_emptystate));
				emptyViewTitle.setText(getResources().getString(R.string.main_activity_empty_view_title));
			}
		} else {
			emptyViewImage.setVisibility(View.INVISIBLE);
			emptyViewTitle.setVisibility(View.INVISIBLE);
			emptyButton.setVisibility(View.INVISIBLE);
			adapter.swapCursor(data);
		}
	}

	@Override
	protected boolean isConversationsMode() {
		return false;
	}

	@Override
	public int getLoaderId() {
		return LOADER_ID;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row's tag yields its contact and, if known, its conversation; otherwise the
		// conversation is looked up by the contact's msisdn. A non-empty groupId routes to the
		// group callback, with the group loaded from the database.
		Contact contact = adapter.getContactByViewHolderTag(view.getTag());
		Conversation conversation = adapter.getConversationByViewHolderTag(view.getTag());
		if (conversation == null) {
			conversation = AstroQueries.queryConversationByMsisdn(activity, contact.msisdn);
		}
		if (conversation.groupId != null && !conversation.groupId.isEmpty()) {
			Group group = AstroQueries.queryGroupById(getActivity(), conversation.groupId);
			listener.onGroupSelectedToStartOrViewConversation(group, conversation);
		} else {
			listener.onContactSelectedToStartOrViewConversation(contact, conversation);
		}
	}

	private View.OnClickListener setupStartConversationOnClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), StartChatActivity.class));
			}
		};
	}

	private View.OnClickListener setupOnHeaderClickListener(final Conversation conversation) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The header opens the bot's conversation, using a contact built for the bot
				// rather than one taken from the list.
				Contact contact = ModelsUtils.createBotContact(getActivity());
				listener.onContactSelectedToStartOrViewConversation(contact, conversation);
			}
		};
	}

}
