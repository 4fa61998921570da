/*
 * Tests the contact picker StartChatActivity in its several modes. setUp resets the shared
 * preferences and stores two contacts, Anna as an app user and Bert as a plain number; open() then
 * builds the activity and waits until the list adapter holds rows. Preferences set before open()
 * decide what a row tap does: open a chat, offer the call dialog, or send an invitation SMS. The
 * multi-choice action mode deletes or blocks the ticked rows. Tests that reach the server register
 * the app first, since setUp leaves it unregistered.
 */
package at.teltetia.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import at.teltetia.android.AppHost;
import at.teltetia.android.R;
import at.teltetia.android.application.PreferencesManager;
import at.teltetia.android.data.Contact;
import at.teltetia.android.db.database.AstroDBOperations;
import at.teltetia.android.db.query.AstroQueries;
import at.teltetia.android.ui.dialog.CallContactDialogFragment;
import at.teltetia.android.util.DateTimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartChatActivityTest {

    private Application app;
    private String anna;
    private String bert;
    /**
     * Kept as a field so a test can recreate the activity, as after a rotation.
     */
    private ActivityController<StartChatActivity> controller;
    private StartChatActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        app = AppHost.bindServices();
        // Contacts as the first sync leaves them: one app user and one other number. The
        // preferences object outlives a test, so the modes are set back to chats.
        PreferencesManager preferences = PreferencesManager.getInstance(app);
        preferences.setFirstContactsSyncCompleted(true);
        preferences.setUserRegistered(false);
        preferences.setCallsDrawerItemPressed(false);
        preferences.setContactInvitationPending(false);
        // Anna shows on row 0 and Bert on row 1; every test that picks a row by position relies on
        // that order.
        anna = AppHost.storeContact("Anna", true).msisdn;
        bert = AppHost.storeContact("Bert", false).msisdn;
    }

    private void open() {
        controller = Robolectric.buildActivity(StartChatActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(android.R.id.list);
        // Rows arrive asynchronously, so waiting for a non-empty adapter keeps a test from reading
        // an empty list.
        AppHost.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 5000);
    }

    private String name(int position) {
        // A null convertView makes the adapter inflate a fresh row, so the name read belongs to
        // this position alone.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.contactNameTextView)).getText().toString();
    }

    @Test
    public void appUserFilterThenTapOpensTheChat() throws Exception {
        AppHost.registerThisApp(AppHost.newMsisdn());
        open();
        assertEquals(2, list.getAdapter().getCount());

        // The filter keeps only app users, so the count drops from 2 to 1 and Anna is left.
        shadowOf(activity).clickMenuItem(R.id.action_filter_astro_contacts);
        AppHost.idleUntil(() -> list.getAdapter().getCount() == 1, 5000);
        assertEquals("Anna", name(0));

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chosen Contact travels as a parcelable under the key "contactMsisdn", and its msisdn
        // must be Anna's.
        assertEquals(anna, ((Contact) chat.getParcelableExtra("contactMsisdn")).msisdn);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRowReusedForAContactWithoutLastSeenShowsNone() {
        AstroDBOperations.updateAstroContactLastSeen(app, anna, DateTimeUtils.getJavaScriptFriendlyDateString());
        open();
        // Row 0 is Anna, who now has a last-seen time, so the field is filled; that same row view
        // is then passed back as convertView for Bert, who has none, and the adapter must clear
        // the text rather than leave Anna's.
        View row = list.getAdapter().getView(0, null, list);
        TextView lastSeen = row.findViewById(R.id.conversation_last_seen_text);
        assertFalse(lastSeen.getText().toString().isEmpty());
        list.getAdapter().getView(1, row, list);
        assertEquals("", lastSeen.getText().toString());
    }

    @Test
    public void deleteInActionModeHidesTheContact() {
        open();
        list.setItemChecked(1, true);
        // The short idle lets the action mode open after the row is ticked, so its delete button
        // exists in the view tree.
        AppHost.idleFor(100);
        activity.findViewById(R.id.action_delete_contact).performClick();
        AppHost.confirmDialog();

        // Deletion only marks the contact in the database; the row then drops out of the list.
        assertTrue(AstroQueries.contactIsMarkedDeleted(app, bert));
        AppHost.idleUntil(() -> list.getAdapter().getCount() == 1, 5000);
        assertEquals("Anna", name(0));
    }

    @Test
    public void blockInActionModeBlocksTheAppUserThatStaysTicked() {
        open();
        list.setItemChecked(1, true);
        // Ticking Bert, then Anna, then unticking Bert leaves only Anna checked, so the block must
        // follow the current checks, not the first one made.
        list.setItemChecked(0, true);
        list.setItemChecked(1, false);
        AppHost.idleFor(100);
        activity.findViewById(R.id.action_block_contact).performClick();
        AppHost.confirmDialog();
        assertTrue(AstroQueries.isBlockedMsisdn(app, anna));
        assertFalse(AstroQueries.isBlockedMsisdn(app, bert));
    }

    @Test
    public void callsModeAsksToCallTheTappedContact() throws Exception {
        AppHost.registerThisApp(AppHost.newMsisdn());
        // Calls mode turns a row tap into the call dialog, whose arguments must carry Bert, the
        // contact on the tapped row 1.
        PreferencesManager.getInstance(app).setCallsDrawerItemPressed(true);
        open();
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        AppHost.idleFor(100);
        CallContactDialogFragment dialog = (CallContactDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(CallContactDialogFragment.DIALOG_TAG);
        assertEquals(bert, ((Contact) dialog.getArguments().getParcelable(CallContactDialogFragment.EXTRA_CONTACT)).msisdn);
    }

    @Test
    public void callConfirmedAfterRotationCallsTheTappedContact() throws Exception {
        AppHost.registerThisApp(AppHost.newMsisdn());
        PreferencesManager.getInstance(app).setCallsDrawerItemPressed(true);
        PreferencesManager.getInstance(app).setUserCredits(100);
        open();
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        AppHost.idleFor(100);

        // The dialog fragment is restored with the recreated activity; its positive button is
        // awaited until enabled, with 100 credits set above, and confirming must still start
        // DialerActivity for Bert.
        activity = controller.recreate().get();
        AlertDialog dialog = (AlertDialog) ((CallContactDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(CallContactDialogFragment.DIALOG_TAG)).getDialog();
        assertTrue(AppHost.idleUntil(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled(), 10000));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idleFor(100);
        Intent dialer = shadowOf(activity).getNextStartedActivity();
        assertEquals(DialerActivity.class.getName(), dialer.getComponent().getClassName());
        assertEquals(bert, ((Contact) dialer.getParcelableExtra("extraContact")).msisdn);
    }

    @Test
    public void pendingInvitationListsOnlyContactsToInviteAndTheChosenOneGetsTheSms() throws Exception {
        AppHost.registerThisApp(AppHost.newMsisdn());
        PreferencesManager.getInstance(app).setContactInvitationPending(true);
        open();
        // With an invitation pending, only contacts who are not app users are listed, so Bert
        // alone remains.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Bert", name(0));

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The started intent is turned into a running ChatActivity; the invitation SMS to Bert is
        // awaited after that.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        String invitation = chat.getString(R.string.invitation_message);
        assertTrue(AppHost.idleUntil(() -> {
            try {
                // Any error from the SMS lookup counts as not sent yet, so polling continues until
                // the 10000 bound.
                return invitation.equals(AppHost.lastSmsTo(bert));
            } catch (Exception e) {
                return false;
            }
        }, 10000));
        // Once the invitation is sent, the pending flag must be cleared.
        assertFalse(PreferencesManager.getInstance(app).isContactInvitationPending());
    }
}
