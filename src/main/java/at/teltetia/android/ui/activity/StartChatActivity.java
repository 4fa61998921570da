package at.teltetia.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.widget.Toast;

import at.teltetia.android.R;
import at.teltetia.android.data.Contact;
import at.teltetia.android.data.Conversation;
import at.teltetia.android.data.Group;
import at.teltetia.android.data.PhoneCallAggregation;
import at.teltetia.android.listener.OnContactsInteractionListener;
import at.teltetia.android.listener.OnDialogDismissListener;
import at.teltetia.android.ui.base.BaseActivity;
import at.teltetia.android.ui.base.BaseListFragment;
import at.teltetia.android.ui.dialog.CallContactDialogFragment;
import at.teltetia.android.ui.dialog.DeleteContactConfirmatioDialog;
import at.teltetia.android.ui.fragment.StartChatListFragment;

/**
 * Lists the contacts to start a chat, a call or an invitation with. StartChatListFragment picks the
 * mode from the preferences (calls drawer item, pending invitation); a chat pick opens ChatActivity,
 * a call pick asks CallContactDialogFragment first and then starts the call.
 */
public class StartChatActivity extends BaseActivity implements OnContactsInteractionListener,
        BaseListFragment.BaseListFragmentListener,
        OnDialogDismissListener,
        CallContactDialogFragment.CallContactDialogListener {

    /**
     * Request code StartChatListFragment opens DialPadActivity with.
     */
    private static final int DIAL_PAD_REQUEST_CODE = 300;

    private static final String STATE_CONTACT = "state_contact";

    private StartChatListFragment mStartChatListFragment;

    /**
     * The contact the call dialog was opened for; the dialog callbacks call it.
     */
    private Contact mContact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_chat);
        setupHomeButton();

        mStartChatListFragment = (StartChatListFragment) getSupportFragmentManager().findFragmentById(R.id.start_chat_list_fragment);

        if (savedInstanceState != null) {
            mContact = savedInstanceState.getParcelable(STATE_CONTACT);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_CONTACT, mContact);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The fragment's request code arrives here in the low 16 bits. Up in the dial pad marks the
        // calls item and returns RESULT_OK, so this screen closes back to the calls list.
        if ((requestCode & 0xffff) == DIAL_PAD_REQUEST_CODE && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onServiceBound() {
        // nothing to do here
    }

    @Override
    protected void handlePermissionResult(int requestCode, int result) {
        // nothing to do here
    }

    @Override
    protected void onNetworkStateChanged(boolean isConnected) {
        if (!isConnected) {
            Toast.makeText(this, R.string.no_internet_connection_warning, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onContactSelectedToStartOrViewConversation(Contact contact, Conversation conversation) {
        openChatWithContact(contact, conversation);
        finish();
    }

    @Override
    public void onContactSelectedToStartOrViewPhoneCall(Contact contact, PhoneCallAggregation aggregation) {
        mContact = contact;

        Bundle bundle = new Bundle();
        bundle.putParcelable(CallContactDialogFragment.EXTRA_CONTACT, contact);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        CallContactDialogFragment newFragment = new CallContactDialogFragment();
        newFragment.setArguments(bundle);
        newFragment.show(fragmentTransaction, CallContactDialogFragment.DIALOG_TAG);
    }

    @Override
    public void onGroupSelectedToStartOrViewConversation(Group group, Conversation conversation) {
        openGroupChat(group, conversation);
        finish();
    }

    @Override
    public void onSelectionCleared() {
        // nothing to do here
    }

    @Override
    public void onDialogPositiveButtonPressed(Class dialogClass) {
        if (dialogClass.equals(DeleteContactConfirmatioDialog.class)) {
            mStartChatListFragment.deleteSelectedContacts();
        }
    }

    @Override
    public void onDialogNegativeButtonPressed(Class dialogClass) {
        // nothing to do here
    }

    @Override
    public void onPositiveButtonPressed() {
        startCall(mContact);
    }

    @Override
    public void onNegativeButtonPressed() {
        // nothing to do here
    }

    @Override
    public void onGetCreditsButtonPressed() {
        openStoreIfServicesAvailable();
    }
}
