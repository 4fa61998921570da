/*
 * Checks the chat screen's options menu for a contact. The block and unblock items swap visibility
 * as the contact is blocked and unblocked, each through a confirmation dialog. The contact-info
 * item either views the phonebook entry or starts adding the number to the phonebook. Each opening
 * stores the contact first and builds a fresh menu through onCreateOptionsMenu.
 */
package at.teltetia.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityContactMenuTest {

    private Application app;
    private Contact anna;
    private ChatActivity chat;

    @Before
    public void setUp() throws Exception {
        app = AppHost.bindServices();
        AppHost.registerThisApp(AppHost.newMsisdn());
        anna = AppHost.storeContact("Anna", true);
    }

    /** The chat opened as the contact list opens it (no conversation yet), and its options menu. */
    private Menu openChat() {
        // Writes the current anna, including any lookupKey set just before, so the chat reads the
        // latest fields.
        AstroDBOperations.updateAstroContact(app, anna);
        // The extra named contactMsisdn carries the whole Contact object, not just its number.
        Intent intent = new Intent(app, ChatActivity.class).putExtra("contactMsisdn", anna);
        chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        AppHost.idleFor(200);
        // A MenuBuilder takes the place of the toolbar's menu, so items can be found and selected
        // directly.
        Menu menu = new MenuBuilder(chat);
        chat.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void blockThenUnblockFromTheMenu() {
        Menu menu = openChat();
        assertTrue(menu.findItem(R.id.action_block_contact_chat).isVisible());
        assertFalse(menu.findItem(R.id.action_unblock_contact_chat).isVisible());

        chat.onOptionsItemSelected(menu.findItem(R.id.action_block_contact_chat));
        // Selecting the item only opens a dialog, and the block is stored once the dialog is
        // confirmed.
        AppHost.confirmDialog();
        assertTrue(AstroQueries.isBlockedMsisdn(app, anna.msisdn));
        // The same menu object is updated in place, so no rebuild is needed to see the swap.
        assertTrue(menu.findItem(R.id.action_unblock_contact_chat).isVisible());

        chat.onOptionsItemSelected(menu.findItem(R.id.action_unblock_contact_chat));
        AppHost.confirmDialog();
        assertFalse(AstroQueries.isBlockedMsisdn(app, anna.msisdn));
        assertTrue(menu.findItem(R.id.action_block_contact_chat).isVisible());
    }

    @Test
    public void contactInfoViewsThePhonebookEntryOrAddsTheNumber() {
        AppHost.Phonebook phonebook = AppHost.phonebook();
        // Adding Anna to the phonebook gives her a lookup key, which turns the item into contact
        // info.
        anna.lookupKey = phonebook.add("Anna", anna.msisdn);
        Menu menu = openChat();
        assertEquals(chat.getString(R.string.contact_info), menu.findItem(R.id.action_add_contact_or_view_info).getTitle());
        chat.onOptionsItemSelected(menu.findItem(R.id.action_add_contact_or_view_info));
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(android.content.ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 1), view.getData());

        // Bert is never added to the phonebook, so the same item now inserts a new raw contact
        // with his number.
        anna = AppHost.storeContact("Bert", false);
        menu = openChat();
        chat.onOptionsItemSelected(menu.findItem(R.id.action_add_contact_or_view_info));
        Intent add = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, add.getType());
        assertEquals(anna.msisdn, add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }
}
