/*
 * Checks group creation in both directions under Robolectric. One test makes a group through the
 * main screen's menu and the two-step create screen. The other receives a group announced by
 * another phone over the chat socket. Each test registers this app under a fresh number, stands up
 * an OtherPhone with its own socket, and starts the chat service before any screen opens, so
 * announcements and pushes have a connection to travel over. Both tests wait on Anna's socket or
 * the database with a ten-second limit, then close her socket.
 */
package at.teltetia.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Pair;
import android.view.MenuItem;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import at.teltetia.android.AppHost;
import at.teltetia.android.R;
import at.teltetia.android.application.AstroChatApplication;
import at.teltetia.android.data.Contact;
import at.teltetia.android.data.Group;
import at.teltetia.android.data.Message;
import at.teltetia.android.db.database.AstroDBOperations;
import at.teltetia.android.db.query.AstroQueries;
import at.teltetia.android.service.AstroChatService;
import at.teltetia.android.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CreateGroupActivityTest {

    /** The chat service as the app starts it, once its socket is connected. */
    @Test
    public void newGroupFromTheMenuIsStoredAnnouncedToTheMembersAndOpened() throws Exception {
        String me = AppHost.newMsisdn();
        AppHost.registerThisApp(me);
        OtherPhone anna = new OtherPhone(AppHost.newMsisdn());
        // Anna is stored as a contact who uses the app, which is what lets the participant search
        // below find her by the text "ann".
        AppHost.appUserContact(anna.msisdn, "Anna Berger");
        // The service is started before MainActivity is built, so the create-group announcement
        // later in the test has a running service to go through.
        AppHost.startChatService();
        AppHost.bindServices();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity mainShadow = shadowOf(main);

        MenuItem newGroup = mainShadow.getOptionsMenu().findItem(R.id.action_create_group);
        assertTrue(main.onOptionsItemSelected(newGroup));
        // The intent is reused below twice: to build the create screen, and to tell the main
        // screen which request the result answers.
        ShadowActivity.IntentForResult request = mainShadow.getNextStartedActivityForResult();
        assertEquals(MainActivity.CREATE_GROUP_REQUEST_CODE, request.requestCode);

        CreateGroupActivity create = Robolectric.buildActivity(CreateGroupActivity.class, request.intent).setup().get();
        ((EditText) create.findViewById(R.id.group_subject_name_text)).setText("Climbing");
        // The subject step is passed with a name set before the participant search view is used.
        create.findViewById(R.id.group_subject_next_button).performClick();
        AutoCompleteTextView search = create.findViewById(R.id.group_participants_auto_complete);
        search.setText("ann");
        // The 300 ms idle gives the autocomplete filter time to run before its adapter is read.
        AppHost.idleFor(300);
        assertEquals("Anna Berger", ((Contact) search.getAdapter().getItem(0)).name);
        // Position 0 is the suggestion just shown to be Anna, so this selects her as a tap on the
        // list would.
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        create.findViewById(R.id.group_recipients_next_button).performClick();
        assertTrue(create.isFinishing());
        ShadowActivity createShadow = shadowOf(create);
        assertEquals(Activity.RESULT_OK, createShadow.getResultCode());

        // Robolectric does not pass results between activities, so the create screen's result code
        // and intent are fed back to MainActivity under the original request; MainActivity answers
        // by starting the chat screen read on the next line.
        mainShadow.receiveResult(request.intent, createShadow.getResultCode(), createShadow.getResultIntent());
        Intent chat = mainShadow.getNextStartedActivity();
        Group opened = chat.getParcelableExtra(ChatActivity.GROUP_EXTRA);
        assertEquals("Climbing", opened.mGroupName);
        Group stored = AstroQueries.queryGroupById(main, opened.mId);
        assertNotNull(stored);
        assertEquals(me, stored.mAdminMsisdn);
        assertTrue(AstroQueries.queryConversationExists(main, opened.mId));

        // The announcement leaves through the service's socket asynchronously, so Anna's socket is
        // polled for up to ten seconds; the assertion fails if it never arrives.
        assertTrue(AppHost.idleUntil(() -> anna.groupEvent("CREATE_GROUP") != null, 10000));
        JSONObject group = anna.groupEvent("CREATE_GROUP");
        assertEquals(opened.mId, group.getString("id"));
        assertEquals("Climbing", group.getString("groupname"));
        assertTrue(group.getJSONArray("msisdns").toString().contains(anna.msisdn));
        anna.socket.close();
    }

    @Test
    public void groupCreatedOnAnotherPhoneIsAddedWhenItArrives() throws Exception {
        String me = AppHost.newMsisdn();
        AppHost.registerThisApp(me);
        OtherPhone anna = new OtherPhone(AppHost.newMsisdn());
        AppHost.startChatService();
        // The member list puts Anna first and this app's number second, and the stored group is
        // expected to keep that same order.
        ArrayList<String> members = new ArrayList<>(Arrays.asList(anna.msisdn, me));
        Group group = new Group(UUID.randomUUID().toString(), "Climbing", members, members, anna.msisdn,
                Pair.create(Group.GroupEventType.CREATE_GROUP.name(), "Climbing"), "1");
        Message message = new Message(false, anna.msisdn, group, Message.Type.CHAT.name(), "", UUID.randomUUID().toString(),
                group.mId, DateTimeUtils.getJavaScriptFriendlyDateString(), Message.MessageState.SENT.name(), null, null, "", 0);
        // The push is addressed to this app's number only; Anna, the sender, is not among its
        // recipients.
        message.recipientMsisdn = new ArrayList<>(Arrays.asList(me));
        anna.socket.emit("PUSH", message.toJson());

        Application app = RuntimeEnvironment.getApplication();
        // The push is handled asynchronously, so the test waits up to ten seconds for the
        // conversation row before reading the group.
        assertTrue(AppHost.idleUntil(() -> AstroQueries.queryConversationExists(app, group.mId), 10000));
        Group stored = AstroQueries.queryGroupById(app, group.mId);
        assertEquals("Climbing", stored.mGroupName);
        assertEquals(anna.msisdn, stored.mAdminMsisdn);
        assertEquals(members, stored.mParticipantsMsisdnList);
        anna.socket.close();
    }
}
