/*
 * Seeds a registered app with the bot's greeting and one stored chat message from the contact
 * "Anna", then launches MainActivity and checks its conversation list. setUp writes the contact,
 * conversation and message straight to the database and waits until the list adapter holds two
 * rows, so both tests start from the same state. One test checks what each row shows and which
 * activity a row tap and the floating button start. The other test deletes both checked rows
 * through the action-mode menu.
 */
package at.teltetia.android.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import at.teltetia.android.AppHost;
import at.teltetia.android.R;
import at.teltetia.android.application.ChatBotManager;
import at.teltetia.android.data.Contact;
import at.teltetia.android.data.Message;
import at.teltetia.android.db.database.AstroDBOperations;
import at.teltetia.android.db.query.AstroQueries;
import at.teltetia.android.ui.activity.ChatActivity;
import at.teltetia.android.ui.activity.MainActivity;
import at.teltetia.android.ui.activity.StartChatActivity;
import at.teltetia.android.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConversationListFragmentTest {

    private Application app;
    /**
     * The contact's msisdn; the delete test looks the conversation up by it.
     */
    private String friend;
    private MainActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // The returned Application is the Context passed to every database call in this class.
        app = AppHost.bindServices();
        String me = AppHost.newMsisdn();
        AppHost.registerThisApp(me);
        // The bot's greeting, then a message from a friend in the phonebook, stored as the bot
        // and AstroChatService store them
        ChatBotManager.getInstance().generateBotFirstTime(app, "Hi!");
        // The msisdn comes from the stored contact, so the conversation below is tied to a
        // phonebook entry.
        friend = AppHost.storeContact("Anna", true).msisdn;
        String conversationId = UUID.randomUUID().toString();
        // The conversation row has to exist before the message that refers to it by
        // conversationId.
        AstroDBOperations.insertConversationToDB(app, conversationId, friend, "Anna");
        // The timestamp is one second ahead of now, so this message is later than anything stored
        // earlier in setUp.
        Message message = new Message(true, friend, new ArrayList<>(Collections.singletonList(me)),
                Message.Type.CHAT.name(), "Dinner tonight?", UUID.randomUUID().toString(), conversationId,
                DateTimeUtils.getJavaScriptFriendlyDateString(new java.util.Date(System.currentTimeMillis() + 1000)), Message.MessageState.PENDING.name());
        AstroDBOperations.insertAstroMessageToDB(app, message, conversationId);

        // setup() drives the activity through create, start and resume, which starts the list
        // loading.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(android.R.id.list);
        // The adapter fills asynchronously, so this polls for up to 5000 ms until both the bot row
        // and Anna's row are present.
        AppHost.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 5000);
    }

    /**
     * Asking the adapter for a fresh view with no convertView gives a bound row whether or not it
     * is laid out on screen.
     */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void listShowsBotFirstWithLastMessageAndUnreadAndOpensTheTappedChatOrANewOne() {
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 is the bot, and its latest message is the greeting stored in setUp.
        assertEquals("Hi!", ((TextView) row(0).findViewById(R.id.latestMessageTextView)).getText().toString());
        View anna = row(1);
        assertEquals("Anna", ((TextView) anna.findViewById(R.id.contactNameTextView)).getText().toString());
        assertEquals("Dinner tonight?", ((TextView) anna.findViewById(R.id.latestMessageTextView)).getText().toString());
        // The counter is 1 for the single stored message, and trim() ignores any padding around
        // the number.
        assertEquals("1", ((TextView) anna.findViewById(R.id.counterUnreadMessages)).getText().toString().trim());
        // A group row's avatar is loaded by this number
        assertEquals("img_placeholder_group", app.getResources().getResourceEntryName(2130838114));

        list.performItemClick(anna, 1, 0);
        // getNextStartedActivity removes each intent as it is read, so the later check sees only
        // the floating button's intent.
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(friend, ((Contact) chat.getParcelableExtra("contactMsisdn")).msisdn);
        assertNotNull(chat.getParcelableExtra("conversationId"));

        activity.findViewById(R.id.floating_button).performClick();
        assertEquals(StartChatActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deleteInActionModeRemovesTheChatButNeverTheBot() {
        // The id is read before the delete, because the same query returns null afterwards.
        String annaConversation = AstroQueries.queryConversationByMsisdn(app, friend).id;
        // Checking both rows, the bot included, starts the list's action mode.
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        // Idling lets the action mode show its menu, so the delete item can be found by id.
        AppHost.idleFor(100);
        activity.findViewById(R.id.action_delete_contact).performClick();
        AppHost.idleFor(300);

        assertNull(AstroQueries.queryConversationByMsisdn(app, friend));
        // The conversation's message history has to be gone as well, not just its list row.
        assertEquals(0, AstroQueries.queryChatHistory(app, annaConversation).size());
        assertNotNull(ChatBotManager.getInstance().getConversation());
        // Only the bot's row is left after the delete.
        assertEquals(1, list.getAdapter().getCount());
    }
}
