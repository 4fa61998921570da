package at.teltetia.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;

import at.teltetia.android.AppHost;
import at.teltetia.android.R;
import at.teltetia.android.data.Contact;
import at.teltetia.android.db.database.AstroDBOperations;
import at.teltetia.android.db.query.AstroQueries;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityContactMenuTest {

    private Application app;
    private Contact anna;

    @Before
    public void setUp() throws Exception {
        app = AppHost.bindServices();
        AppHost.registerThisApp("0043664" + String.format("%07d", new Random().nextInt(10000000)));
        anna = new Contact();
        anna.msisdn = "0043664" + String.format("%07d", new Random().nextInt(10000000));
        anna.contactNumber = anna.msisdn;
        anna.name = "Anna";
        anna.isAstroUser = true;
    }

    /** The chat opened as the contact list opens it, and its options menu. */
    private Menu openChat(ChatActivity[] chat) {
        AstroDBOperations.insertAstroContact(app, anna);
        Intent intent = new Intent(app, ChatActivity.class);
        intent.putExtra("contactMsisdn", anna);
        intent.putExtra("conversationId", (android.os.Parcelable) null);
        chat[0] = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        AppHost.idleFor(200);
        Menu menu = new MenuBuilder(chat[0]);
        chat[0].onCreateOptionsMenu(menu);
        return menu;
    }

    private void confirm() {
        AppHost.idleFor(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idleFor(100);
    }

    @Test
    public void blockThenUnblockFromTheMenu() {
        ChatActivity[] chat = new ChatActivity[1];
        Menu menu = openChat(chat);
        assertTrue(menu.findItem(R.id.action_block_contact_chat).isVisible());
        assertFalse(menu.findItem(R.id.action_unblock_contact_chat).isVisible());

        chat[0].onOptionsItemSelected(menu.findItem(R.id.action_block_contact_chat));
        confirm();
        assertTrue(AstroQueries.isBlockedMsisdn(app, anna.msisdn));
        assertTrue(menu.findItem(R.id.action_unblock_contact_chat).isVisible());

        chat[0].onOptionsItemSelected(menu.findItem(R.id.action_unblock_contact_chat));
        confirm();
        assertFalse(AstroQueries.isBlockedMsisdn(app, anna.msisdn));
        assertTrue(menu.findItem(R.id.action_block_contact_chat).isVisible());
    }

    @Test
    public void contactInfoViewsThePhonebookEntryOrAddsTheNumber() {
        AppHost.Phonebook phonebook = AppHost.phonebook();
        anna.lookupKey = phonebook.add("Anna", anna.msisdn);
        ChatActivity[] chat = new ChatActivity[1];
        Menu menu = openChat(chat);
        assertEquals(chat[0].getString(R.string.contact_info), menu.findItem(R.id.action_add_contact_or_view_info).getTitle());
        chat[0].onOptionsItemSelected(menu.findItem(R.id.action_add_contact_or_view_info));
        Intent view = shadowOf(chat[0]).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(android.content.ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 1), view.getData());

        anna.lookupKey = null;
        anna.msisdn = "0043664" + String.format("%07d", new Random().nextInt(10000000));
        menu = openChat(chat);
        chat[0].onOptionsItemSelected(menu.findItem(R.id.action_add_contact_or_view_info));
        Intent add = shadowOf(chat[0]).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, add.getType());
        assertEquals(anna.msisdn, add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }
}
