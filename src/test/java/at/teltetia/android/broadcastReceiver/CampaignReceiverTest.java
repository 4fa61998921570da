/*
 * Tests the app's reaction to the Play Store install-referrer broadcast. The referrer is stored in
 * preferences and later reported to a stub server, which the tests query over HTTP through
 * AppHost. setUp resets preferences before binding services and picks a random seven-digit user
 * number. An "in*" referrer is expected to produce an installation pixel with carrier data. A
 * "cpa:publisher" referrer is split at the colon, and a second broadcast does not replace the
 * first values.
 */
package at.teltetia.android.broadcastReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import at.teltetia.android.AppHost;
import at.teltetia.android.application.PreferencesManager;
import at.teltetia.android.service.RequestHandlingService;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CampaignReceiverTest {

    private Application app;
    private PreferencesManager preferences;
    private String msisdn;

    @Before
    public void setUp() throws Exception {
        preferences = AppHost.freshPreferences();
        app = AppHost.bindServices();
        // The suffix always has seven digits, from 1000000 to 9999999.
        msisdn = "0043664" + (1000000 + new Random().nextInt(9000000));
    }

    /** The Play Store's install broadcast, as it reaches the app's manifest receiver. */
    private void installReferrer(String referrer) {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        // Lets the work queued by the receiver run before the caller reads preferences.
        AppHost.idleFor(0);
    }

    private JSONObject serverUser() throws Exception {
        return AppHost.http("GET", "/stub/users/" + msisdn, null, null);
    }

    @Test
    public void installChannelSendsTheInstallationPixel() throws Exception {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimCountryIso("at");
        shadowOf(telephony).setNetworkOperator("23201");
        String channel = "ch" + msisdn;
        installReferrer("in*" + channel);

        // tid is the telephony device id (none here), then the SIM country
        String expected = "*AT&carid=23201&sid=" + channel + "\"";
        // Pixels are sent asynchronously, so they are polled for up to 10000. The closing quote in
        // the pattern anchors the channel at the end of a pixel string in the JSON text, and "at"
        // is expected as "AT".
        assertTrue(AppHost.idleUntil(() -> pixels().contains(expected), 10000));
        // The leading quote requires "pid=152&tid=" to begin a pixel string.
        assertTrue(pixels().contains("\"pid=152&tid="));
    }

    private static String pixels() {
        try {
            return AppHost.http("GET", "/stub/pixels", null, null).getJSONArray("pixels").toString();
        } catch (Exception e) {
            // The checked exception is wrapped so that pixels() can be called inside the idleUntil
            // lambda.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void cpaWithoutPublisherIsStored() {
        installReferrer("cpa7:");
        // "cpa7:" with nothing after the colon still stores the CPA part.
        assertEquals("cpa7", preferences.getCpaReferrer());
    }

    /** The CPA postback onRegistrationComplete sends for a Play Store install (the referral one is tested through registration). */
    private void postBacksAtRegistration() throws Exception {
        AppHost.registerThisApp(msisdn);
        RequestHandlingService service = Robolectric.buildService(RequestHandlingService.class).create().get();
        // The service is created and bound by hand, and its CPA request is then made directly
        // instead of through registration.
        service.onBind(null);
        service.createCpaRequest();
    }

    @Test
    public void cpaAndPublisherArePostedWithTheColonSeparator() throws Exception {
        installReferrer("cpa7:pub9");
        // This second referrer must leave the stored values from the first one unchanged, as the
        // asserts show.
        installReferrer("later:ignored");
        assertEquals("cpa7", preferences.getCpaReferrer());
        assertEquals("pub9", preferences.getPublisherId());

        postBacksAtRegistration();
        assertTrue(AppHost.idleUntil(() -> {
            try {
                JSONArray cpa = serverUser().getJSONArray("cpa");
                // Exactly one entry is expected, formed as the cpa value, then ":publisher_id=",
                // then the publisher.
                return cpa.length() == 1 && cpa.getString(0).equals("cpa7:publisher_id=pub9");
            } catch (Exception e) {
                // Until the user exists on the server the lookup fails, which counts as not yet.
                return false;
            }
        }, 10000));
    }
}
