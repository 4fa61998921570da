package at.teltetia.android.syncadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Application;
import android.content.Context;
import android.content.SyncResult;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import at.teltetia.android.AppHost;
import at.teltetia.android.application.PreferencesManager;
import at.teltetia.android.data.Contact;
import at.teltetia.android.db.query.AstroQueries;
import at.teltetia.android.db.query.ContactsQuery;
import at.teltetia.android.ui.activity.MainActivity;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class SyncAdapterTest {

    private final Random random = new Random();
    private Application app;
    private AppHost.Phonebook phonebook;

    private String number() {
        return String.format("%07d", random.nextInt(10000000));
    }

    @Before
    public void setUp() throws Exception {
        app = AppHost.bindServices();
        AppHost.registerThisApp("0043664" + number());
        // No sync ran in the last minute (the preferences object outlives a test)
        PreferencesManager.getInstance(app).setSyncContactsLastRun(0);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        phonebook = AppHost.phonebook();
    }

    @Test
    public void launcherSyncCopiesPhonebookMobilesAndMarksAppUsers() throws Exception {
        String friend = "0043664" + number();
        AppHost.registerElsewhere(friend);
        String stranger = "0043676" + number();
        phonebook.add("Anna", "0664 " + friend.substring(7));
        phonebook.add("Bert", "+43 676 " + stranger.substring(7));
        String office = number();
        phonebook.add("Office", "01 " + office);
        Robolectric.buildActivity(MainActivity.class).setup();
        Account account = AuthenticationService.getAccount("AstroChat", "at.teltetia.android.contacts");
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, "com.android.contacts");
        assertEquals(1, status.syncRequests);

        // The system binds SyncService and runs the requested sync on its adapter.
        new SyncAdapter(app, true).onPerformSync(account, status.syncExtras, "com.android.contacts", null, new SyncResult());
        assertTrue(AppHost.idleUntil(() -> AstroQueries.queryContactWithPhoneNumber(app, friend).isAstroUser, 10000));
        Contact anna = AstroQueries.queryContactWithPhoneNumber(app, friend);
        assertEquals("Anna", anna.name);
        Contact bert = AstroQueries.queryContactWithPhoneNumber(app, stranger);
        assertEquals("Bert", bert.name);
        assertFalse(bert.isAstroUser);
        assertTrue(bert.smsCost > 0);
        assertNull(AstroQueries.queryContactWithPhoneNumber(app, "00431" + office));
    }

    @Test
    public void phonebookChangeAddsTheContactAndMatchesItWithTheServer() throws Exception {
        // Past the first minutes after registration, in which new numbers are not matched
        PreferencesManager.getInstance(app).setRegistrationCompletedTimestamp(0);
        phonebook.add("Anna", "+43 664 " + number());
        AppHost.startChatService();
        String friend = "0043664" + number();
        AppHost.registerElsewhere(friend);
        phonebook.add("Carl", "0664" + friend.substring(7));
        assertNull(AstroQueries.queryContactWithPhoneNumber(app, friend));

        app.getContentResolver().notifyChange(ContactsQuery.CONTENT_URI, null);
        assertTrue(AppHost.idleUntil(() -> {
            Contact carl = AstroQueries.queryContactWithPhoneNumber(app, friend);
            return carl != null && carl.isAstroUser;
        }, 10000));
        assertEquals("Carl", AstroQueries.queryContactWithPhoneNumber(app, friend).name);
    }
}
