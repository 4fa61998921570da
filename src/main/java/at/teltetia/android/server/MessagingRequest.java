/*
 * Volley string request that posts a message as raw UTF-8 text, with the user-agent headers from
 * RequestUtils plus a bearer token. createMessagingRequest in JsonRequestManager builds it with
 * the message text as its body.
 */
package at.teltetia.android.server;

import at.teltetia.android.application.AstroChatApplication;
import at.teltetia.android.application.PreferencesManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

public class MessagingRequest extends StringRequest {

    private PreferencesManager mPreferencesManager;
    private String mMessageBody;

    public MessagingRequest(int method, String url, Response.Listener<String> listener,
                            Response.ErrorListener errorListener, String messageBody) {
        super(method, url, listener, errorListener);
        this.mMessageBody = messageBody;

        mPreferencesManager = PreferencesManager.getInstance(AstroChatApplication.getInstance().getContext());
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The token is read each time headers are built, so a token refreshed after construction
        // is still the one sent.
        String authToken = mPreferencesManager.getAuthToken();
        Map<String, String> headers = RequestUtils.getUserAgentHeader(super.getHeaders());
        headers.put("Authorization", "Bearer " + authToken);
        return headers;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        byte[] body = null;
        try {
            body = mMessageBody.getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If encoding throws (for example on a null body), body stays null and StringRequest's
        // default body is used instead.
        if (body == null) {
            return super.getBody();
        } else {
            return body;
        }
    }


}
