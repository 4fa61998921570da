/*
 * Shows a group chat's details and lets the current user rename the group, add or remove
 * participants, leave it or delete its conversation, with the options set by whether the stored
 * user number equals the group's admin number and appears among its participants. The group
 * arrives as a parcelable extra, both in the starting intent and in "groupUpdated" broadcasts
 * received while the screen is resumed. getGroupInfoFromIntent rebuilds the participant data and
 * adapters from that extra, and setUIMode then picks the screen mode from the flags it set. Each
 * membership or name change follows the same order: update the participant list through the query
 * layer, write it as JSON into the group table, set the event pair and recipients on mGroup, then
 * turn a copy of mGroup into a pending chat message broadcast to the sending service. Leaving,
 * deleting and the Up button all finish with the group placed in the result intent under
 * "groupContacts".
 */
package at.teltetia.android.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcel;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.teltetia.android.R;
import at.teltetia.android.adapter.GroupParticipantsAdapter;
import at.teltetia.android.application.PreferencesManager;
import at.teltetia.android.data.Contact;
import at.teltetia.android.data.Group;
import at.teltetia.android.data.Message;
import at.teltetia.android.db.database.AstroDBOperations;
import at.teltetia.android.db.query.AstroQueries;
import at.teltetia.android.listener.OnDialogDismissListener;
import at.teltetia.android.ui.base.BaseActivity;
import at.teltetia.android.ui.dialog.DeleteGroupChatConfirmationDialog;
import at.teltetia.android.ui.dialog.LeaveGroupChatConfirmationDialog;
import at.teltetia.android.util.AstroChatUtils;
import at.teltetia.android.util.DateTimeUtils;
import at.teltetia.android.util.JsonParser;

import java.util.ArrayList;
import java.util.UUID;

public class EditGroupActivity
    extends BaseActivity
    implements TextWatcher
    , Filter.FilterListener
    , OnDialogDismissListener {

  /**
   * Key under which both the starting intent and the "groupUpdated" broadcast carry the Group
   * parcelable.
   */
  public static final String GROUP_EXTRA = "EditGroupActivity.groupExtra";
  private String mUserMsisdn;
  private Group mGroup;
  /**
   * Participant numbers as stored in the group; entries may contain non-word characters, which are
   * stripped before any comparison or lookup.
   */
  private ArrayList<String> mGroupMsisdns = new ArrayList<>();
  /**
   * Contacts shown in the participant list, one per entry of mGroupMsisdns and in the same order.
   */
  ArrayList<Contact> participantContacts;
  /**
   * Cleaned participant numbers, replaced by the list the query layer returns after each insertion
   * or deletion; recipient lists are copied from it.
   */
  private ArrayList<String> mParticipantsMsisdnList;
  private RelativeLayout mDeleteGroupRelative, mLeaveGroupRelative;
  private TextView mSubjectTitleTextView;
  private TextView mAddParticipantsTextView;
  private RelativeLayout mAddRecipientsRelativeContainer;
  private EditText mGroupNameEditText;
  private GroupParticipantsAdapter mCandidateParticipantsAdapter;
  private GroupParticipantsAdapter mParticipantsAdapter;
  private ListView mParticipantsListView;
  private AutoCompleteTextView mParticipantsAutoComplete;
  /**
   * Last text typed into the autocomplete field; written back after a candidate is picked so the
   * typed query stays in the field.
   */
  private String mSearchTerm;
  private CardView mLeaveGroupCardView;
  private CardView mDeleteGroupCardView;
  /**
   * Set in getGroupInfoFromIntent; false hides the leave option, shows the delete option and
   * switches to limited mode.
   */
  private boolean isThisUserParticipant = false;
  /**
   * True only when the stored user number equals the group's admin number exactly.
   */
  private boolean isThisUserAdmin = false;

  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_group_info);

    mSubjectTitleTextView = (TextView)findViewById(R.id.activity_group_edit_sub_title);
    mAddParticipantsTextView = (TextView)findViewById(R.id.activity_group_edit_add_recipients_title);
    mAddRecipientsRelativeContainer = (RelativeLayout)findViewById(R.id.activity_group_edit_add_recipients_container);
    mGroupNameEditText = (EditText)findViewById(R.id.activity_group_edit_group_name);
    mParticipantsAutoComplete = (AutoCompleteTextView)findViewById(R.id.activity_group_edit_group_autocomplete);
    mParticipantsListView = (ListView)findViewById(R.id.activity_group_edit_participants_list_view);
    mLeaveGroupCardView = (CardView)findViewById(R.id.activity_group_edit_participants_leave_group_cardview);
    mDeleteGroupCardView = (CardView)findViewById(R.id.activity_group_edit_participants_exit_group_cardview);
    mLeaveGroupRelative = (RelativeLayout)findViewById(R.id.activity_group_edit_participants_leave_group_btn);
    mLeaveGroupRelative.setOnClickListener(onLeaveGroupClickListener());
    mDeleteGroupRelative = (RelativeLayout)findViewById(R.id.activity_group_edit_participants_delete_group_btn);
    mDeleteGroupRelative.setOnClickListener(onDeleteGroupClickListener());

    //get msisdn from preferences
    PreferencesManager preferencesManager = PreferencesManager.getInstance(EditGroupActivity.this);
    mUserMsisdn = preferencesManager.getUserMsisdn();
    // Reset so that the flag reflects only the group read from the intent.
    isThisUserParticipant = false;
    // Must run before setUIMode, which reads the admin and participant flags set here; without the
    // extra, both flags stay false and the limited mode is shown.
    getGroupInfoFromIntent(getIntent());
    setUIMode();
  }

  @Override protected void onServiceBound() {

  }

  @Override protected void handlePermissionResult(int requestCode, int resultCode) {

  }

  @Override protected void onNetworkStateChanged(boolean connected) {
    if (!connected) {
      Toast.makeText(EditGroupActivity.this, R.string.no_internet_connection_warning,
          Toast.LENGTH_LONG).show();
    }
  }

  //broadcast receiver
  private BroadcastReceiver mParticipantsUpdatedBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The broadcast carries the updated group under GROUP_EXTRA; a group with a different id is
      // ignored by getGroupInfoFromIntent.
      getGroupInfoFromIntent(intent);
      setUIMode();
    }
  };

  @Override
  protected void onResume() {
    super.onResume();
    // Registered only between onResume and onPause, so updates sent while the screen is paused are
    // not applied here.
    IntentFilter intentFilter = new IntentFilter("groupUpdated");
    registerReceiver(mParticipantsUpdatedBroadcastReceiver, intentFilter);
  }

  @Override
  protected void onPause() {
    super.onPause();
    unregisterReceiver(mParticipantsUpdatedBroadcastReceiver);
  }

  // set UI mode according to parameters fetched
  private void setUIMode() {
    // The admin or guest mode is applied first; for a non-participant, setUILimitedMode below then
    // overrides its texts and editability. For example, an admin missing from the participant list
    // gets admin mode first, then the add-recipients container is hidden and the name is locked.
    if (!isThisUserAdmin){
      setUIGuestMode();
    }
    else {
      setUIAdminMode();
    }

    // A participant can only leave the group, while a non-participant can only delete the
    // conversation.
    if (isThisUserParticipant) {
      mLeaveGroupCardView.setVisibility(View.VISIBLE);
      mDeleteGroupCardView.setVisibility(View.GONE);
    } else {
      mLeaveGroupCardView.setVisibility(View.GONE);
      mDeleteGroupCardView.setVisibility(View.VISIBLE);
      setUILimitedMode();
    }
  }

  //non-participant mode
  private void setUILimitedMode() {
    mSubjectTitleTextView.setText(getResources().getText(R.string.activity_group_edit_not_participant));
    mAddParticipantsTextView.setText(getResources().getText(R.string.activity_group_edit_participants));
    // Both focus flags are cleared so the name field accepts neither touch nor keyboard focus.
    mGroupNameEditText.setFocusable(false);
    mGroupNameEditText.setFocusableInTouchMode(false);
    mAddRecipientsRelativeContainer.setVisibility(View.GONE);
  }

  //guest participant mode
  private void setUIGuestMode() {
    mSubjectTitleTextView.setText(getResources().getText(R.string.activity_group_subject));
    mAddParticipantsTextView.setText(getResources().getText(R.string.activity_group_edit_participants));
    mGroupNameEditText.setFocusable(false);
    mGroupNameEditText.setFocusableInTouchMode(false);
    mAddRecipientsRelativeContainer.setVisibility(View.GONE);
  }

  //admin participant mode
  private void setUIAdminMode() {
    mSubjectTitleTextView.setText(getResources().getText(R.string.activity_group_edit_subject));
    mAddParticipantsTextView.setText(getResources().getText(R.string.activity_group_edit_add_participants));
    mGroupNameEditText.setFocusable(true);
    mGroupNameEditText.setFocusableInTouchMode(true);
    mAddRecipientsRelativeContainer.setVisibility(View.VISIBLE);
  }

  private void getGroupInfoFromIntent(Intent intent) {
    if (intent != null && intent.hasExtra(GROUP_EXTRA)) {
      Group group = intent.getParcelableExtra(EditGroupActivity.GROUP_EXTRA);
      // The first group read is always taken; after that, only a group with the same id replaces
      // it.
      if (mGroup == null || mGroup.mId.equals(group.mId)) {
        mGroup = group;
        //set the title and load all contacts as candidates
        setActionBarTitle(mGroup.mGroupName);
        // Every stored contact becomes a candidate; the current participants are marked as
        // selected in the loop below.
        ArrayList<Contact> allContacts = AstroQueries.queryAllAstroContacts(EditGroupActivity.this);
        mCandidateParticipantsAdapter =
            new GroupParticipantsAdapter(this, null, R.id.activity_group_edit_group_autocomplete,
                allContacts, new ArrayList<Contact>());

        //List of participants in the group
        mParticipantsMsisdnList = new ArrayList<>();
        participantContacts = new ArrayList<>();
        Contact contact;
        isThisUserParticipant = false;

        // Set group name
        mGroupNameEditText.setText(mGroup.mGroupName);
        // Puts the cursor after the last character of the name.
        mGroupNameEditText.setSelection(mGroup.mGroupName.length());

        // get all participants and sender id
        mGroupMsisdns = mGroup.mParticipantsMsisdnList;

        // check if the user is admin
        isThisUserAdmin = mUserMsisdn.equals(mGroup.mAdminMsisdn);

        // check if the user is still a participant of this group
        for (String item : mGroupMsisdns) {
          // Removes every non-word character, so "+12 34-56" becomes "123456"; this cleaned form
          // is what is compared, looked up and stored.
          String msisdn = item.replaceAll("\\W", "");
          // The user's own entry gets the name from the string resource instead of a contact
          // lookup, and marks the user as a participant.
          if(mUserMsisdn.equals(msisdn)) {
            isThisUserParticipant = true;
            contact = new Contact();
            contact.name = getResources().getString(R.string.chat_activity_your_name);
            contact.contactNumber = mUserMsisdn;
            contact.msisdn = mUserMsisdn;
          } else {
            //get contact information
            contact = AstroQueries.queryContactWithPhoneNumber(EditGroupActivity.this, msisdn);
            // A number with no matching contact gets a placeholder contact whose name is the
            // number itself.
            if (contact == null) {
              //new contact, no information found
              contact = new Contact();
              contact.name = msisdn;
              contact.contactNumber = msisdn;
              contact.msisdn = msisdn;
            }
          }
          participantContacts.add(contact);
          mParticipantsMsisdnList.add(msisdn);
          // Marks each participant as already selected in the candidate adapter.
          mCandidateParticipantsAdapter.addSelectedContact(contact);
        }

        // prepare the participants list and the autocomplete text view
        mParticipantsListView = (ListView)findViewById(R.id.activity_group_edit_participants_list_view);
        mParticipantsAdapter =
            new GroupParticipantsAdapter(this, mGroup, R.id.activity_group_edit_participants_list_view,
                new ArrayList<Contact>(), participantContacts);
        mParticipantsListView.setAdapter(mParticipantsAdapter);
        mParticipantsAdapter.addAll(participantContacts);
        mParticipantsAutoComplete.setAdapter(mCandidateParticipantsAdapter);
        mParticipantsAutoComplete.setOnItemClickListener(onContactItemClickListener());
        mParticipantsAutoComplete.addTextChangedListener(this);
      }
    }
  }

  private void triggerFiltering(String query) {
    // Filtering runs asynchronously; when it ends, this activity's onFilterComplete receives the
    // match count and sizes the dropdown.
    mCandidateParticipantsAdapter.getFilter().filter(query, this);
  }

  /**
   * Removes the participant at the given position of the participant list from the screen, the
   * database and mGroup, then announces the removal. The recipients are copied before the
   * deletion, so the removed member also receives the REMOVE_USER message.
   */
  public void removeContact(int adapterPosition) {
    try {
      Contact contact = mParticipantsAdapter.getItem(adapterPosition);
      mParticipantsAdapter.remove(contact);
      mParticipantsAdapter.notifyDataSetChanged();

      //remove the participant from the db
      //1 set the recipients of the message
      mGroup.mRecipientsMsisdnList = createRecipientsList(mParticipantsMsisdnList);
      //2 remove the participant
      mParticipantsMsisdnList = AstroQueries.updateParticipantsGroupWithDeletion(EditGroupActivity.this, mGroup.mId, contact.msisdn);
      //3 update the phone db
      String participantsJson = JsonParser.groupMembersToJson(mParticipantsMsisdnList).toString();
      // The list returned by the deletion is serialized to JSON and stored as the group's
      // participants on the phone.
      AstroDBOperations.updateParticipantsInGroupDB(EditGroupActivity.this, mGroup.mId, participantsJson);
      //4 prepare the message
      mGroup.mGroupEventPair = Pair.create(Group.GroupEventType.REMOVE_USER.name(), contact.msisdn);
      // mGroup now lists the participants without the removed member, while its recipients, set
      // earlier, still include that member.
      mGroup.mParticipantsMsisdnList= mParticipantsMsisdnList;
      //5 create the message
      createMessage(mGroup);

      participantContacts.remove(contact);
      // The same position is passed to the candidate adapter, so its selected contacts are
      // expected to be in the same order as the participant list.
      mCandidateParticipantsAdapter.removeSelectedContact(adapterPosition);
    } catch (Exception e){
      // Any exception is printed and swallowed, and the steps that already ran stay in effect.
      e.printStackTrace();
    }
  }

  private void createMessage(Group group){
    // The message takes the group as it is now, as a parcelled broadcast would: leaving changes
    // mGroup again before the first message is sent.
    Parcel parcel = Parcel.obtain();
    group.writeToParcel(parcel, 0);
    // The read position is rewound to 0 so that createFromParcel reads the data just written.
    parcel.setDataPosition(0);
    group = Group.CREATOR.createFromParcel(parcel);
    // After recycling, only the newly created Group is used, never the parcel.
    parcel.recycle();
    // A random UUID gives each event message its own id.
    String messageId = UUID.randomUUID().toString();
    // The message is outgoing, of chat type, with an empty body, the group id as its conversation
    // id, the current time from DateTimeUtils, and the PENDING state.
    Message message = new Message(false, mUserMsisdn, group, Message.Type.CHAT.name(), "",
        messageId, mGroup.mId, DateTimeUtils.getJavaScriptFriendlyDateString(),
        Message.MessageState.PENDING.name(), null, null, "", 0);
    //send the message
    sendMessage(message);
  }

  private void sendMessage(Message message) {
    Intent intent = new Intent("at.teltetia.android.service.sendMessage");
    // setPackage limits delivery to receivers in this app's own package.
    intent.setPackage(getPackageName());
    intent.putExtra("at.teltetia.android.service.message.outgoing", message);
    sendBroadcast(intent);
  }

  /**
   * Returns a new list with the same numbers in the same order, so the recipients set on the group
   * are a separate list from the participant list.
   */
  private ArrayList<String> createRecipientsList(ArrayList<String> recipientsList){
    ArrayList<String> list = new ArrayList<>();
    for(int i = 0; i< recipientsList.size(); i++){
      list.add(recipientsList.get(i));
    }
    return list;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // Respond to the action bar's Up/Home button
      case android.R.id.home:
        //add group name change
        String newGroupName = mGroupNameEditText.getText().toString().trim();
        // The name is compared after trimming. For example, typing "Team " over a stored "Team"
        // sends nothing, and a message is sent only for a real change.
        if(!mGroup.mGroupName.equals(newGroupName)){
          //update db
          AstroDBOperations.updateGroupNameDB(EditGroupActivity.this, mGroup.mId, newGroupName);

          //create a message to all current users
          mGroup.mGroupName = newGroupName;
          mGroup.mGroupEventPair = Pair.create(Group.GroupEventType.CHANGE_NAME.name(),newGroupName);
          // The rename goes to every current participant, the user included when listed.
          mGroup.mRecipientsMsisdnList = createRecipientsList(mParticipantsMsisdnList);
          createMessage(mGroup);
        }
        //close the activity
        dismissKeyboard();
        // Returns RESULT_OK with the group, which carries the new name if it was changed.
        Intent intent = new Intent();
        intent.putExtra("groupContacts", mGroup);
        setResult(Activity.RESULT_OK, intent);
        finish();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Adds the candidate picked from the dropdown, using the same order of steps as removeContact.
   * The recipients are copied after the insertion, so the new member also receives the ADD_USER
   * message.
   */
  private AdapterView.OnItemClickListener onContactItemClickListener() {
    return new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position refers to the candidate adapter's current, filtered items.
        Contact contact = mCandidateParticipantsAdapter.getItem(position);
        mParticipantsAdapter.add(contact);
        mParticipantsAdapter.notifyDataSetChanged();
        //add the participant to the db
        //1 add the participant
        mParticipantsMsisdnList = AstroQueries.updateParticipantsGroupWithInsertion(EditGroupActivity.this, mGroup.mId, contact.msisdn);
        //2 update the phone db
        String participantsJson = JsonParser.groupMembersToJson(mParticipantsMsisdnList).toString();
        AstroDBOperations.updateParticipantsInGroupDB(EditGroupActivity.this, mGroup.mId, participantsJson);
        //3 prepare the message
        mGroup.mGroupEventPair = Pair.create(Group.GroupEventType.ADD_USER.name(), contact.msisdn);
        mGroup.mParticipantsMsisdnList = mParticipantsMsisdnList;
        mGroup.mRecipientsMsisdnList = createRecipientsList(mParticipantsMsisdnList);
        //4 create the message
        createMessage(mGroup);
        //5 end
        mCandidateParticipantsAdapter.addSelectedContact(contact);
        // Selecting an item replaces the field's text with the item's text, so the typed query is
        // restored; this change fires onTextChanged and filters again with the same query.
        mParticipantsAutoComplete.setText(mSearchTerm);
        mParticipantsAutoComplete.setSelection(mSearchTerm.length());
      }
    };
  }

  /**
   * Sets the dropdown height to the smaller of count × 56 dp and 165 dp, converted to pixels. For
   * example, 2 matches give 112 dp, 5 matches give 280 dp capped to 165 dp, and 0 matches give a
   * height of 0.
   */
  @Override
  public void onFilterComplete(int count) {
    //calculate the maximum dropdown height
    float fixedMaxHeight = 165;
    float maxHeight = AstroChatUtils.convertDpToPixel(fixedMaxHeight, EditGroupActivity.this);
    float itemrHeight = AstroChatUtils.convertDpToPixel( count * 56 ,EditGroupActivity.this);
    int finalHeight;
    if(itemrHeight < maxHeight){
      finalHeight = (int) itemrHeight;
    } else {
      finalHeight = (int) maxHeight;
    }
    mParticipantsAutoComplete.setDropDownHeight(finalHeight);
  }

  @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  /**
   * Every text change stores the query and filters the candidates again.
   */
  @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
    mSearchTerm = s.toString();
    triggerFiltering(mSearchTerm);
  }

  @Override public void afterTextChanged(Editable s) {

  }

  //Delete or leave group confirmation dialogs
  private void showDialog(String dialogTag) {
    DialogFragment dialogFragment = null;

    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
    Fragment fragment = getSupportFragmentManager().findFragmentByTag(dialogTag);

    if (fragment != null) {
      fragmentTransaction.remove(fragment);
      fragmentTransaction.addToBackStack(null);
    } else {

      Bundle arguments = new Bundle();

      // The tag strings must match these case labels exactly; an unknown tag leaves dialogFragment
      // null, and nothing is shown.
      switch (dialogTag) {
        case "DeleteGroupChatConfirmationDialog":
          dialogFragment = new DeleteGroupChatConfirmationDialog();
          arguments.putString("groupName", mGroup.mGroupName);
          dialogFragment.setArguments(arguments);
          break;

        case "LeaveGroupChatConfirmationDialog":
          dialogFragment = new LeaveGroupChatConfirmationDialog();
          arguments.putString("groupName", mGroup.mGroupName);
          dialogFragment.setArguments(arguments);
          break;
      }

      if (dialogFragment != null) {
        // show with a transaction adds the dialog under the tag and commits it; this is the tag
        // findFragmentByTag checks on the next call.
        dialogFragment.show(fragmentTransaction, dialogTag);
      }
    }
  }

  private View.OnClickListener onLeaveGroupClickListener() {
    return new View.OnClickListener() {
      @Override public void onClick(View v) {
        showDialog("LeaveGroupChatConfirmationDialog");
      }
    };
  }

  private View.OnClickListener onDeleteGroupClickListener() {
    return new View.OnClickListener() {
      @Override public void onClick(View v) {
        showDialog("DeleteGroupChatConfirmationDialog");
      }
    };
  }

  // Delete or leave group methods
  private void leaveGroup() {
    // Removes the user from the participants and stores the list, then sends LEFT_GROUP to the
    // remaining members. The user is no longer in the list, so the user is not among its
    // recipients.
    try {
      //1 update the db : delete the user from the participants list
      mParticipantsMsisdnList = AstroQueries.updateParticipantsGroupWithDeletion(EditGroupActivity.this, mGroup.mId, mUserMsisdn);
      //2 update the phone db
      String participantsJson = JsonParser.groupMembersToJson(mParticipantsMsisdnList).toString();
      // The list returned by the deletion is serialized to JSON and stored as the group's
      // participants on the phone.
      AstroDBOperations.updateParticipantsInGroupDB(EditGroupActivity.this, mGroup.mId, participantsJson);
      //3 prepare the message to the group
      mGroup.mGroupEventPair = Pair.create(Group.GroupEventType.LEFT_GROUP.name(), mUserMsisdn);
      mGroup.mParticipantsMsisdnList = mParticipantsMsisdnList;
      mGroup.mRecipientsMsisdnList = createRecipientsList(mParticipantsMsisdnList);
      //4 create the message
      createMessage(mGroup);

      // If admin then provide AdminOwnership to some else
      if (mUserMsisdn.equals(mGroup.mAdminMsisdn)){
        //check for candidate admins
        String candidateAdmin = AstroQueries.getCandidateAdmin(EditGroupActivity.this, mGroup.mId);
        //update db
        AstroDBOperations.updateAdminInGroupDB(EditGroupActivity.this, mGroup.mId, candidateAdmin);
        //prepare the message for the group
        mGroup.mAdminMsisdn = candidateAdmin;
        // A second message announces the new admin to the same remaining participants; the first
        // message was copied in createMessage, so it still carries the old admin.
        mGroup.mGroupEventPair = Pair.create(Group.GroupEventType.MAKE_ADMIN_USER.name(), candidateAdmin);
        mGroup.mRecipientsMsisdnList = createRecipientsList(mParticipantsMsisdnList);
        createMessage(mGroup);
      }

      //close the activity
      dismissKeyboard();
      // Returns RESULT_OK with the group as it stands after leaving and any admin handover.
      Intent intent = new Intent();
      intent.putExtra("groupContacts", mGroup);
      setResult(Activity.RESULT_OK, intent);
      finish();
    } catch (Exception e){
      e.printStackTrace();
    }
  }
  /**
   * Deletes the local conversation only when one exists for the group id. It then finishes with
   * RESULT_CANCELED and the group.
   */
  private void deleteGroup() {
    try {
      //1 check if there is a conversation open
      if(AstroQueries.queryConversationExists(EditGroupActivity.this, mGroup.mId)){
        //2 delete the conversation
        AstroDBOperations.deleteConversationsByConversationId(EditGroupActivity.this, new String[]{mGroup.mId});
      }
      //close the activity
      dismissKeyboard();
      Intent intent = new Intent();
      intent.putExtra("groupContacts", mGroup);
      setResult(Activity.RESULT_CANCELED, intent);
      finish();
    } catch (Exception e){
      e.printStackTrace();
    }
  }

  @Override
  public void onDialogPositiveButtonPressed(Class aClass) {
    // Dispatches on the dialog's class; the negative button does nothing for either dialog.
    if (aClass.equals(LeaveGroupChatConfirmationDialog.class)) {
        leaveGroup();
    }
    else if (aClass.equals(DeleteGroupChatConfirmationDialog.class)) {
        deleteGroup();
    }
  }

  @Override
  public void onDialogNegativeButtonPressed(Class aClass) {

  }

  // Utility Methodes
  private void dismissKeyboard() {
    // Hides the soft keyboard through the name field's window token before the activity finishes.
    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(mGroupNameEditText.getWindowToken(), 0);
  }
}
