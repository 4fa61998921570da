/*
 * Sends an authenticated JSON request that renews its bearer token on a 401 and then retries
 * itself. The constructor keeps every argument so that, once a new token is stored in
 * PreferencesManager, the auth success listener can enqueue a fresh copy. A 401 starts
 * re-authentication from two places: parseNetworkResponse posts its own auth request, capped by
 * the application's auth-request counter, and deliverError asks JsonRequestManager for one. Both
 * paths use the listeners built at the end of this class.
 */
package at.teltetia.android.server;

import android.util.Log;

import at.teltetia.android.application.AstroChatApplication;
import at.teltetia.android.application.PreferencesManager;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomJsonObjectRequest extends BaseJsonRequest {

    protected PreferencesManager preferencesManager;
    private int mMethod;
    private String mUrl;
    private JSONObject mJsonRequest;
    private Response.Listener<JSONObject> mListener;
    private Response.ErrorListener mErrorListener;

    public CustomJsonObjectRequest(int method, String url, JSONObject jsonRequest,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        mMethod = method;
        mUrl = url;
        mJsonRequest = jsonRequest;
        mListener = listener;
        mErrorListener = errorListener;
        preferencesManager = PreferencesManager.getInstance(AstroChatApplication.getInstance().getContext());
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        // Logs the URL under a tag that includes the current time.
        Log.d("CustomObjectRequest "+c.getTime(), mUrl);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        String authToken = preferencesManager.getAuthToken();
        Map<String, String> headers = super.getHeaders();
        // Any empty map, including an immutable one, is swapped for a HashMap so the puts below
        // write into a mutable map.
        if (headers == null
                || headers.equals(Collections.emptyMap())) {
            headers = new HashMap<>();
        }
        // Read at header time, so a retry built after re-authentication carries the new token.
        headers.put("Authorization", "Bearer " + authToken);
        headers.put("Accept-Language", Locale.getDefault().getLanguage() + ", en;q=0.7");
        headers.put("Content-Type", "application/json; charset=utf-8");
        return headers;
    }

    @Override
    public void deliverError(VolleyError error) {
        try {
            // A 401 is not passed to the listeners; an authentication request is created instead.
            // Any other error is delivered as usual, and exceptions thrown here are only logged.
            if (error.networkResponse != null && error.networkResponse.statusCode == 401)
                JsonRequestManager.getInstance(
                        AstroChatApplication.getInstance().getApplicationContext()).
                        createAuthenticationRequest(createAuthenticationRequestSuccessListener(), createAuthenticationRequestErrorListener());
            else
                super.deliverError(error);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        if (response.statusCode == 401) {
            // The auth body carries the device id and, when one is stored, the msisdn.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("device_id", preferencesManager.getUserDeviceId());
                String msisdn = preferencesManager.getUserMsisdn();
                if(msisdn != null && !msisdn.isEmpty()) jsonObject.put("msisdn", msisdn);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            AstroChatApplication application = AstroChatApplication.getInstance();
            // The application-wide counter limits how many auth requests are sent; once it is
            // exceeded, the 401 is dropped without a retry.
            if(!application.maxAuthRequestsExceeded()) {
                Response.Listener<JSONObject> successListener = createAuthenticationRequestSuccessListener();
                Response.ErrorListener errorListener = createAuthenticationRequestErrorListener();
                JsonObjectRequest authRequest = new JsonObjectRequest(Request.Method.POST, RequestUtils.host("https://services.chatapp.example") + "/auth", jsonObject, successListener,
                        errorListener);
                application.incrementAuthRequestCount();
                application.addToRequestQueue(authRequest, "AstroChatApplication");
            }
            // No response is produced for the 401 itself; the retry, if any, delivers to the
            // original listener.
            return null;
        } else {
            return super.parseNetworkResponse(response);
        }
    }

    /**
     * Stores the "token" from the auth reply and re-enqueues a new copy of this request only when
     * that token is non-empty and differs from the stored one. An unchanged token means no retry,
     * and a reply without "token" is only logged.
     */
    protected Response.Listener<JSONObject> createAuthenticationRequestSuccessListener() {
        return response -> {
            try {
                String authToken = response.getString("token");
                String originalAuthToken = PreferencesManager.getInstance(AstroChatApplication.getInstance().getContext()).getAuthToken();
                if ((originalAuthToken == null || !originalAuthToken.equals(authToken))
                        && authToken != null && !authToken.isEmpty()) {
                    PreferencesManager.getInstance(AstroChatApplication.getInstance()
                            .getContext()).setAuthToken(authToken);
                    AstroChatApplication.getInstance().addToRequestQueue(
                            new CustomJsonObjectRequest(mMethod, mUrl, mJsonRequest, mListener, mErrorListener),
                            "AstroChatApplication");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        };
    }

    /**
     * Authentication failures are passed to the error listener of the original request.
     */
    protected Response.ErrorListener createAuthenticationRequestErrorListener() {
        return error -> {
            if (mErrorListener != null) {
                mErrorListener.onErrorResponse(error);
            }
        };
    }
}
