/*
 * Extends Volley's JsonObjectRequest only to add a user-agent header to every request; both
 * constructors pass straight through to the parent.
 */
package at.teltetia.android.server;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;

import org.json.JSONObject;

public class BaseJsonRequest extends JsonObjectRequest {

    public BaseJsonRequest(int method, String url, JSONObject jsonRequest,
                           Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    public BaseJsonRequest(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        super(url, jsonRequest, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The map returned by RequestUtils.getUserAgentHeader replaces the parent's, so subclasses
        // calling super receive the user-agent entry.
        Map<String, String> headers = super.getHeaders();
        headers = RequestUtils.getUserAgentHeader(headers);
        return headers;
    }
}
