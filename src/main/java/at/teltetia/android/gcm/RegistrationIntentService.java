/*
 * Fetches the Instance ID token on the IntentService worker thread, stores one field of it in
 * preferences, and hands the full token to JsonRequestManager for server registration. It then
 * subscribes the token to every topic in TOPICS. The Volley listeners record whether the server
 * accepted it. An exception at any step skips the rest and is only logged.
 */
package at.teltetia.android.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import at.teltetia.android.application.PreferencesManager;
import at.teltetia.android.server.JsonRequestManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import org.json.JSONObject;

public class RegistrationIntentService extends IntentService {

  private static final String TAG = "RegIntentService";
  /**
   * Each name becomes /topics/<name>, so the one entry gives /topics/global.
   */
  private static final String[] TOPICS = {"global"};
  private JsonRequestManager sRequestManager;
  private static PreferencesManager mPreferencesManager;

  public RegistrationIntentService() {
    super(TAG);
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    Log.d(TAG, "dont ask to send registration GCM token to server, after FCM migration");

    mPreferencesManager = PreferencesManager.getInstance(getApplicationContext());
    sRequestManager = JsonRequestManager.getInstance(getApplicationContext());
    try {
      // TAG is a string literal, so every instance in the process locks the same object and token
      // fetches never overlap.
      synchronized (TAG) {
        InstanceID instanceID = InstanceID.getInstance(this);
        // GCM sender ID
        String token = instanceID.getToken("YOUR_GCM_SENDER_ID", GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        Log.i(TAG, "GCM Registration Token: " + token);

        // split(":")[1] takes the second colon-separated field, so "a:b:c" gives "b". A token
        // without a colon throws ArrayIndexOutOfBoundsException, caught below, and then nothing is
        // sent or subscribed.
        mPreferencesManager.setGcmToken(token.split(":")[1]);

        sendRegistrationToServer(token);

        // Subscribe to topic channels
        subscribeTopics(token);
      }
    } catch (Exception e) {
      // Also catches the IOException from subscribeTopics and the failure on a null token. The
      // intent then ends without a retry.
      Log.d(TAG, "Failed to complete token refresh", e);
    }

  }

  private void sendRegistrationToServer(String token) {
    sRequestManager.createGcmRegistrationRequest(createPutGcmTokenRequestSuccessListener(),
        createPutGcmTokenRequestErrorListener(), token);

  }

  private void subscribeTopics(String token) throws IOException {
    for (String topic : TOPICS) {
      GcmPubSub pubSub = GcmPubSub.getInstance(this);
      pubSub.subscribe(token, "/topics/" + topic, null);
    }

  }

  private Response.Listener<JSONObject> createPutGcmTokenRequestSuccessListener() {
    return new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        Log.i(TAG, "GCM registration successfull");
        mPreferencesManager.setSentTokenToServer(true);
      }
    };
  }

  private Response.ErrorListener createPutGcmTokenRequestErrorListener() {
    return new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        Log.i(TAG, "GCM registration failed");
        mPreferencesManager.setSentTokenToServer(false);

      }
    };
  }


}
