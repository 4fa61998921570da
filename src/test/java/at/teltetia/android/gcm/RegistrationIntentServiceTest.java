/*
 * Checks push-token registration. Starting the main activity for a registered user should start
 * the registration intent service. Handling that service's intent should store part of the token
 * locally and the full token on the stub server. A refresh start of the instance-ID listener
 * should start the registration service again. nextStarted scans the app's queue of started
 * services for one class.
 */
package at.teltetia.android.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import at.teltetia.android.AppHost;
import at.teltetia.android.application.PreferencesManager;
import at.teltetia.android.ui.activity.MainActivity;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationIntentServiceTest {

    /** The next service the app started of that class, or null. */
    private static Intent nextStarted(Application app, Class<?> service) {
        Intent intent;
        // Each call takes entries off the queue, so intents for other services ahead of the match
        // are gone for later calls.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void pushTokenFromTheAppStartIsRegisteredWithTheServer() throws Exception {
        PreferencesManager preferences = AppHost.freshPreferences();
        Application app = AppHost.bindServices();
        String msisdn = "0043664" + (1000000 + new Random().nextInt(9000000));
        AppHost.registerThisApp(msisdn);
        Robolectric.buildActivity(MainActivity.class).setup();

        Intent start = nextStarted(app, RegistrationIntentService.class);
        // Only the intent that the activity actually started is handled, synchronously.
        Robolectric.buildIntentService(RegistrationIntentService.class, start).handleIntent();

        String token = InstanceID.getInstance(app).getToken("YOUR_GCM_SENDER_ID", GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        // Locally only the second colon-separated part is kept: for "a:b" that is "b". The server
        // gets the whole token.
        assertEquals(token.split(":")[1], preferences.getGcmToken());
        // The upload is asynchronous, so the sent flag is polled for up to 10000.
        assertTrue(AppHost.idleUntil(() -> preferences.wasTokenSentToServer(), 10000));
        assertEquals(token, AppHost.http("GET", "/stub/users/" + msisdn, null, null).getString("gcm"));
    }

    @Test
    public void tokenRefreshRegistersAgain() {
        Application app = AppHost.bindServices();
        Robolectric.buildService(MyInstanceIDListenerService.class,
                new Intent("com.google.android.gms.iid.InstanceID")).create().startCommand(0, 1);
        assertTrue(nextStarted(app, RegistrationIntentService.class) != null);
    }
}
