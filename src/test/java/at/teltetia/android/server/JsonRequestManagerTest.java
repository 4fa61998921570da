package at.teltetia.android.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import at.teltetia.android.AppHost;
import at.teltetia.android.application.PreferencesManager;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JsonRequestManagerTest {

    @Test
    public void registersBySmsCodeAndReadsTheBalanceTheServerComputed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String msisdn = AppHost.newMsisdn();
        PreferencesManager preferences = PreferencesManager.getInstance(app);
        preferences.setUserDeviceId("device-" + msisdn);
        preferences.setUserMsisdn(msisdn);
        JsonRequestManager requests = JsonRequestManager.getInstance(app);

        AtomicReference<JSONObject> answer = new AtomicReference<>();
        requests.createGetValidationSmsRequest(answer::set, error -> { });
        assertTrue(AppHost.idleUntil(() -> answer.get() != null, 10000));
        String code = AppHost.lastSmsTo(msisdn).replaceAll("[^0-9]", "");

        answer.set(null);
        requests.createValidateBySmsRequest(answer::set, error -> { }, code);
        assertTrue(AppHost.idleUntil(() -> answer.get() != null, 10000));
        preferences.setAuthToken(answer.get().getString("token"));

        answer.set(null);
        requests.createCreditBalanceRequest(answer::set, error -> { });
        assertTrue(AppHost.idleUntil(() -> answer.get() != null, 10000));
        // The registration bonus is the only event in the new user's history.
        assertEquals(AppHost.http("GET", "/api/history", null, preferences.getAuthToken())
                .getJSONArray("events").getJSONObject(0).getInt("credits"), answer.get().getInt("credits"));
    }
}
