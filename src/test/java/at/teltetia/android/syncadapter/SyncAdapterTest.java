/*
 * Exercises the contacts sync adapter against a fake phonebook and the server, in three cases. A
 * launcher-requested sync copies phonebook mobile numbers and marks which belong to app users. A
 * change notification on the contacts URI adds a new contact and matches it. A manual sync runs
 * even on mobile data and then clears its flag. Before each test, services are bound, this app is
 * registered, the last-run time is cleared, contacts permission is granted and the device is put
 * on Wi-Fi.
 */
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class SyncAdapterTest {

    /**
     * The same account is used both for the sync status lookup and for onPerformSync.
     */
    private final Account account = AuthenticationService.getAccount("AstroChat", "at.teltetia.android.contacts");
    private Application app;
    private PreferencesManager preferences;
    private AppHost.Phonebook phonebook;

    /**
     * Makes a connected network of the given ConnectivityManager type the active one.
     */
    private void network(int type) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Before
    public void setUp() throws Exception {
        app = AppHost.bindServices();
        AppHost.registerThisApp(AppHost.newMsisdn());
        preferences = PreferencesManager.getInstance(app);
        // No sync ran in the last minute (the preferences object outlives a test)
        preferences.setSyncContactsLastRun(0);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        network(ConnectivityManager.TYPE_WIFI);
        phonebook = AppHost.phonebook();
    }

    @Test
    public void launcherSyncCopiesPhonebookMobilesAndMarksAppUsers() throws Exception {
        String friend = AppHost.newMsisdn();
        AppHost.registerElsewhere(friend);
        String stranger = AppHost.newMsisdn();
        // Anna uses a national format of the friend's number and Bert an international one.
        // substring(7) keeps the digits after the first seven characters.
        phonebook.add("Anna", "0664 " + friend.substring(7));
        phonebook.add("Bert", "+43 664 " + stranger.substring(7));
        // The friend's digits behind another prefix. The last check shows that no contact is
        // stored for this number.
        phonebook.add("Office", "01 " + friend.substring(7));
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, "com.android.contacts");
        // Starting MainActivity requests exactly one sync for this account and authority.
        assertEquals(1, status.syncRequests);

        // The system binds SyncService and runs the requested sync on its adapter.
        new SyncAdapter(app, true).onPerformSync(account, status.syncExtras, "com.android.contacts", null, new SyncResult());
        // Polled because marking app users depends on the server's answer.
        assertTrue(AppHost.idleUntil(() -> AstroQueries.queryContactWithPhoneNumber(app, friend).isAstroUser, 10000));
        assertEquals("Anna", AstroQueries.queryContactWithPhoneNumber(app, friend).name);
        Contact bert = AstroQueries.queryContactWithPhoneNumber(app, stranger);
        assertFalse(bert.isAstroUser);
        // A contact who is not an app user gets a positive SMS cost.
        assertTrue(bert.smsCost > 0);
        assertNull(AstroQueries.queryContactWithPhoneNumber(app, "00431" + friend.substring(7)));
    }

    @Test
    public void phonebookChangeAddsTheContactAndMatchesItWithTheServer() throws Exception {
        // Past the first minutes after registration, in which new numbers are not matched
        preferences.setRegistrationCompletedTimestamp(0);
        phonebook.add("Anna", "+43 664 1234567");
        AppHost.startChatService();
        String friend = AppHost.newMsisdn();
        AppHost.registerElsewhere(friend);
        // Carl is added after the service started, so only the change notification below can bring
        // him in.
        phonebook.add("Carl", "0664" + friend.substring(7));

        // Announces a change on the contacts URI as the provider would. Carl is then expected to
        // be stored and marked as an app user.
        app.getContentResolver().notifyChange(ContactsQuery.CONTENT_URI, null);
        assertTrue(AppHost.idleUntil(() -> {
            Contact carl = AstroQueries.queryContactWithPhoneNumber(app, friend);
            return carl != null && carl.isAstroUser;
        }, 10000));
        assertEquals("Carl", AstroQueries.queryContactWithPhoneNumber(app, friend).name);
    }

    @Test
    public void manualSyncRunsOnMobileDataAndIsThenReset() {
        network(ConnectivityManager.TYPE_MOBILE);
        String anna = AppHost.newMsisdn();
        phonebook.add("Anna", anna);
        // As the settings screen sets it before triggeredRefresh
        preferences.setSyncContactsManually(true);

        // Runs synchronously: Anna is looked up right after, without any wait.
        new SyncAdapter(app, true).onPerformSync(account, new Bundle(), "com.android.contacts", null, new SyncResult());
        assertEquals("Anna", AstroQueries.queryContactWithPhoneNumber(app, anna).name);
        // The manual flag is cleared once the manual sync has run.
        assertFalse(preferences.shouldSyncContactsManually());
    }
}
