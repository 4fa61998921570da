/*
 * Checks the group info screen and how group events flow between members. setUp registers this app
 * under a fresh number, creates Anna as another phone and app contact, starts the chat service and
 * binds services; tearDown closes Anna's socket. Tests that add a second phone close its socket
 * themselves. storedGroup writes a group straight to the database, openChat opens its chat, and
 * openGroupInfo reaches the info screen through the chat's toolbar menu. Each test then acts on
 * the info screen or pushes an event from Anna's socket, and checks both the stored group and the
 * events that reach other members' sockets, waiting up to ten seconds for those.
 */
package at.teltetia.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import at.teltetia.android.AppHost;
import at.teltetia.android.R;
import at.teltetia.android.data.Contact;
import at.teltetia.android.data.Group;
import at.teltetia.android.data.Message;
import at.teltetia.android.data.utils.ModelsUtils;
import at.teltetia.android.db.database.AstroDBOperations;
import at.teltetia.android.db.query.AstroQueries;
import at.teltetia.android.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EditGroupActivityTest {

    private String me;
    private OtherPhone anna;
    /**
     * Returned by bindServices and used as the context for every database read and write here.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        me = AppHost.newMsisdn();
        AppHost.registerThisApp(me);
        anna = new OtherPhone(AppHost.newMsisdn());
        AppHost.appUserContact(anna.msisdn, "Anna Berger");
        AppHost.startChatService();
        app = AppHost.bindServices();
    }

    @After
    public void tearDown() {
        // Anna's socket is opened anew for each test in setUp and closed after each one.
        anna.socket.close();
    }

    /** A group stored as MainActivity stores a new one. */
    private Group storedGroup(String admin, String... members) {
        Group group = new Group(UUID.randomUUID().toString(), "Climbing", new ArrayList<>(Arrays.asList(members)),
                admin, Pair.create(Group.GroupEventType.CREATE_GROUP.name(), "Climbing"), "1");
        Message message = new Message(false, admin, group, Message.Type.CHAT.name(), "", UUID.randomUUID().toString(),
                group.mId, DateTimeUtils.getJavaScriptFriendlyDateString(), Message.MessageState.SENT.name(), null, null, "", 0);
        // The group, its first message and the conversation are written in that order, so later
        // queries find both the group row and its conversation.
        AstroDBOperations.insertGroupToDB(app, message);
        AstroDBOperations.insertAstroMessageToDB(app, message, group.mId);
        AstroDBOperations.insertConversationGroupToDB(app, group.mId, group.mGroupName, group.mParticipantsMsisdnList);
        return group;
    }

    /** The group chat as BaseActivity.openGroupChat opens it. */
    private ChatActivity openChat(Group group) {
        Intent chatIntent = new Intent(app, ChatActivity.class);
        chatIntent.putExtra(ChatActivity.GROUP_EXTRA, group);
        chatIntent.putExtra("conversationId", ModelsUtils.createConversation(group));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, chatIntent).setup().get();
        // Idling runs work posted while the chat was set up, before the caller reads its toolbar
        // or list.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return chat;
    }

    /** The group info screen, reached from the group chat's menu as the user reaches it. */
    private EditGroupActivity openGroupInfo(Group group) {
        ChatActivity chat = openChat(group);
        Toolbar toolbar = chat.findViewById(R.id.toolbar);
        // The item is taken from the chat's toolbar menu and selected as a tap would; the chat
        // then starts the info screen for a result.
        chat.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_group_info));
        // Only the started intent is kept. The info screen is built from it directly, and its
        // result is checked on the info screen itself.
        Intent info = shadowOf(chat).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(EditGroupActivity.class, info).setup().get();
    }

    private static void confirm(EditGroupActivity activity) {
        // The first idle lets the dialog appear before it is looked up. The second runs what the
        // positive button posts, so its effects are in place when confirm returns.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void adminAddsAMemberAndRenamesTheGroupAndTheMembersAreTold() throws Exception {
        OtherPhone bob = new OtherPhone(AppHost.newMsisdn());
        AppHost.appUserContact(bob.msisdn, "Bob Huber");
        // This phone is admin, and the members are this phone and Anna in that order.
        Group group = storedGroup(me, me, anna.msisdn);
        EditGroupActivity info = openGroupInfo(group);

        AutoCompleteTextView search = info.findViewById(R.id.activity_group_edit_group_autocomplete);
        search.setText("bob");
        // The 300 ms idle lets the search filter run before the first suggestion is read.
        AppHost.idleFor(300);
        assertEquals("Bob Huber", ((Contact) search.getAdapter().getItem(0)).name);
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        ((EditText) info.findViewById(R.id.activity_group_edit_group_name)).setText("Bouldering");
        // The edits take effect when the screen is left through the home button; the database is
        // read right after.
        info.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());

        Group stored = AstroQueries.queryGroupById(app, group.mId);
        assertEquals("Bouldering", stored.mGroupName);
        // Bob is appended after the existing members, giving the order this phone, Anna, Bob.
        assertEquals(Arrays.asList(me, anna.msisdn, bob.msisdn), stored.mParticipantsMsisdnList);
        // Both members receive both events. Anna's ADD_USER names Bob as the affected number, and
        // Bob's CHANGE_NAME carries the new name.
        assertTrue(AppHost.idleUntil(() -> anna.groupEvent("CHANGE_NAME") != null && bob.groupEvent("ADD_USER") != null, 10000));
        assertEquals(bob.msisdn, anna.groupEvent("ADD_USER").getString("event_pair_affected"));
        assertEquals("Bouldering", bob.groupEvent("CHANGE_NAME").getString("groupname"));
        bob.socket.close();
    }

    @Test
    public void removedMemberIsToldTooAndOnlyTheAdminCanRemove() throws Exception {
        Group group = storedGroup(me, me, anna.msisdn);
        EditGroupActivity info = openGroupInfo(group);
        ListView participants = info.findViewById(R.id.activity_group_edit_participants_list_view);
        // populateItems lays out the rows so their child views exist. Row 0 is this phone, the
        // admin, and row 1 is Anna.
        shadowOf(participants).populateItems();
        // The remove button is hidden on the admin's own row.
        assertFalse(participants.getChildAt(0).findViewById(R.id.group_contact_item_remove).isShown());
        // Removal happens on the tap with no confirmation dialog, and the database is checked
        // straight after.
        participants.getChildAt(1).findViewById(R.id.group_contact_item_remove).performClick();

        assertEquals(Arrays.asList(me), AstroQueries.queryGroupById(app, group.mId).mParticipantsMsisdnList);
        assertTrue(AppHost.idleUntil(() -> anna.groupEvent("REMOVE_USER") != null, 10000));
        JSONObject removed = anna.groupEvent("REMOVE_USER");
        // The removed member herself receives the event, with her own number as the affected one.
        assertEquals(anna.msisdn, removed.getString("event_pair_affected"));
    }

    @Test
    public void leavingAdminHandsTheAdminRoleToTheNextMember() throws Exception {
        Group group = storedGroup(me, me, anna.msisdn);
        EditGroupActivity info = openGroupInfo(group);
        // Leaving, unlike removing, asks for confirmation first, so the dialog's positive button
        // is pressed.
        info.findViewById(R.id.activity_group_edit_participants_leave_group_btn).performClick();
        confirm(info);

        assertTrue(info.isFinishing());
        Group stored = AstroQueries.queryGroupById(app, group.mId);
        // With members [this phone, Anna], this phone leaves, and Anna, now first in the list,
        // becomes admin.
        assertEquals(Arrays.asList(anna.msisdn), stored.mParticipantsMsisdnList);
        assertEquals(anna.msisdn, stored.mAdminMsisdn);
        // The test waits for MAKE_ADMIN_USER only; the LEFT_GROUP event naming this phone is then
        // read without a further wait.
        assertTrue(AppHost.idleUntil(() -> anna.groupEvent("MAKE_ADMIN_USER") != null, 10000));
        assertEquals(me, anna.groupEvent("LEFT_GROUP").getString("event_pair_affected"));
        assertEquals(anna.msisdn, anna.groupEvent("MAKE_ADMIN_USER").getString("adminmsisdn"));
    }

    @Test
    public void groupIAmNoLongerInIsDeletedWithItsConversation() throws Exception {
        // Anna is admin and sole member, so this phone is not in the group.
        Group group = storedGroup(anna.msisdn, anna.msisdn);
        EditGroupActivity info = openGroupInfo(group);
        // For a group this phone is not in, the screen shows the exit card with its delete button
        // instead of the leave card.
        assertTrue(info.findViewById(R.id.activity_group_edit_participants_exit_group_cardview).isShown());
        assertFalse(info.findViewById(R.id.activity_group_edit_participants_leave_group_cardview).isShown());
        info.findViewById(R.id.activity_group_edit_participants_delete_group_btn).performClick();
        confirm(info);

        // Deleting ends the screen with RESULT_CANCELED rather than OK, and both the conversation
        // and the group row are gone.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(info).getResultCode());
        assertFalse(AstroQueries.queryConversationExists(app, group.mId));
        assertEquals(null, AstroQueries.queryGroupById(app, group.mId));
    }

    @Test
    public void renameByAnotherMemberIsStoredAndShownInTheOpenChat() throws Exception {
        // Anna is admin, and both she and this phone are members.
        Group group = storedGroup(anna.msisdn, anna.msisdn, me);
        ChatActivity chat = openChat(group);
        // The renamed group keeps the id and members and carries a CHANGE_NAME event pair with the
        // new name.
        Group renamed = new Group(group.mId, "Bouldering", group.mParticipantsMsisdnList, group.mParticipantsMsisdnList,
                anna.msisdn, Pair.create(Group.GroupEventType.CHANGE_NAME.name(), "Bouldering"), "1");
        Message message = new Message(false, anna.msisdn, renamed, Message.Type.CHAT.name(), "", UUID.randomUUID().toString(),
                group.mId, DateTimeUtils.getJavaScriptFriendlyDateString(), Message.MessageState.SENT.name(), null, null, "", 0);
        message.recipientMsisdn = new ArrayList<>(Arrays.asList(me));
        anna.socket.emit("PUSH", message.toJson());

        TextView title = chat.findViewById(R.id.title);
        // The push is handled asynchronously, so the open chat's title is polled until it shows
        // the new name.
        assertTrue(AppHost.idleUntil(() -> "Bouldering".equals(title.getText().toString()), 10000));
        assertEquals("Bouldering", AstroQueries.queryGroupById(app, group.mId).mGroupName);
        ListView messages = chat.findViewById(R.id.activity_chat_listView);
        // The event line uses Anna's contact name from setUp, not her number.
        String shown = "Anna Berger changed the group name to \"Bouldering\"";
        assertTrue(AppHost.idleUntil(() -> eventShown(messages, shown), 10000));
    }

    /**
     * Lays out the rows, then returns true at the first row whose left event header is visible and
     * matches the text exactly. Rows without that header are skipped, and false is returned if
     * none match.
     */
    private static boolean eventShown(ListView list, String text) {
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView header = list.getChildAt(i).findViewById(R.id.conversation_event_header_left);
            if (header != null && header.isShown() && text.equals(header.getText().toString())) {
                return true;
            }
        }
        return false;
    }
}
