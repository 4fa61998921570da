/*
 * Reacts to an Instance ID token refresh by starting RegistrationIntentService, which fetches and
 * registers the new token. This class does none of that work itself. It also holds Volley success
 * and error listeners, which call setSentTokenToServer with true or false on the static
 * mPreferencesManager.
 */
package at.teltetia.android.gcm;

import android.content.Intent;
import android.util.Log;

import at.teltetia.android.application.PreferencesManager;
import at.teltetia.android.server.JsonRequestManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.iid.InstanceIDListenerService;

import org.json.JSONObject;

public class MyInstanceIDListenerService extends InstanceIDListenerService {

  private JsonRequestManager sRequestManager;
  private static PreferencesManager mPreferencesManager;
  private static final String TAG = "IDListenerService";

  /**
   * Called if InstanceID token is updated.
   */
  @Override
  public void onTokenRefresh() {
    // Fetch updated Instance ID token via the registration service.
    Intent intent = new Intent(this, RegistrationIntentService.class);
    // startService returns at once; the intent is queued and handled on the IntentService worker
    // thread, so no network work runs in this callback.
    startService(intent);
  }

  /**
   * Sends the registration token to the app server.
   *
   * @param token The new token.
   */
  private void sendRegistrationToServer(String token) {
    sRequestManager.createGcmRegistrationRequest(createPutGcmTokenRequestSuccessListener(),
        createPutGcmTokenRequestErrorListener(), token);
  }

  /**
   * The success listener marks the token as sent; the error listener below marks it as not sent.
   */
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
