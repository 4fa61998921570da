/*
 * Hands push payloads to AstroGcmService the way the GCM receiver delivers them, then checks what
 * each push type does. A custom push posts a notification that opens MainActivity and leads to the
 * preferences being stored on the server. A friend push marks a stored contact as an app user and
 * announces it, and a friend push for an unknown number posts nothing. Preferences are reset and
 * services bound before every test.
 */
package at.teltetia.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import at.teltetia.android.AppHost;
import at.teltetia.android.data.Contact;
import at.teltetia.android.db.database.AstroDBOperations;
import at.teltetia.android.db.query.AstroQueries;
import at.teltetia.android.ui.activity.MainActivity;

import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AstroGcmServiceTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        AppHost.freshPreferences();
        app = AppHost.bindServices();
    }

    /** A push as the GCM receiver hands it to the app's listener service. */
    private void push(String... keysAndValues) {
        // Each push carries the receive action and the global topic as its sender. The arguments
        // become the payload extras.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "/topics/global");
        // Arguments alternate key and value. An odd count throws ArrayIndexOutOfBoundsException
        // when reading the value for the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Creates the service and calls its start command directly, so the payload is handled
        // within this call.
        Robolectric.buildService(AstroGcmService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Any failure of the request yields an empty object, which has no "notifications" key, so the
     * poll simply tries again.
     */
    private static org.json.JSONObject preferencesOnServer(String token) {
        try {
            return AppHost.http("GET", "/api/preferences", null, token);
        } catch (Exception e) {
            return new org.json.JSONObject();
        }
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void customPushShowsANotificationThatOpensMainAndUploadsThePreferences() throws Exception {
        String token = AppHost.registerThisApp(AppHost.newMsisdn());
        AppHost.startChatService();
        push("type", "custom", "title", "Full moon", "body", "Free credits tonight");
        // Every push makes the chat service post the user's preferences to the server
        assertTrue(AppHost.idleUntil(() -> preferencesOnServer(token).has("notifications"), 10000));

        // Exactly one notification is posted, and it belongs to the custom push.
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("Full moon", shadowOf(notification).getContentTitle().toString());
        assertEquals("Free credits tonight", shadowOf(notification).getContentText().toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void friendPushMarksTheContactAsAppUser() {
        // Adds seven digits, from 1000000 to 9999999, after a seven-character prefix. This way
        // substring(7) below yields exactly those digits.
        String msisdn = "0043664" + (1000000 + new Random().nextInt(9000000));
        AstroDBOperations.insertAstroContact(app, new Contact("Anna", "mobile", null, null, "key", msisdn,
                "+43 664 " + msisdn.substring(7), false, 9, null, false));

        push("type", "friend", "friend", msisdn);

        // Checked without waiting: the test relies on the contact being updated and the
        // notification posted by the time startCommand returns.
        assertTrue(AstroQueries.queryContactWithPhoneNumber(app, msisdn).isAstroUser);
        assertEquals("Anna is now on AstroChat", shadowOf(notifications().get(0)).getContentTitle().toString());
    }

    @Test
    public void friendPushWithoutAContactShowsNothing() {
        push("type", "friend", "friend", "00436640000001");
        // This number is stored as no contact, so the push has no one to announce.
        assertFalse(notifications().size() > 0);
    }
}
