/*
 * Posts a pre-serialised JSON string for a billing purchase and parses the reply as a JSONObject.
 * Volley calls getHeaders to attach the stored auth token, a language preference and the purchase
 * signature, then hands the raw body to parseNetworkResponse.
 */
package at.teltetia.android.server;

import at.teltetia.android.application.AstroChatApplication;
import at.teltetia.android.application.PreferencesManager;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingPurchaseRequest extends JsonRequest<JSONObject> {
    /**
     * Sent unchanged as the "signature" header.
     */
    private String mPurchaseSignature;
    private String mJsonParams;

    public BillingPurchaseRequest(String url, String params, String purchaseSignature,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, url, params, listener, errorListener);
        mPurchaseSignature = purchaseSignature;
        mJsonParams = params;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = super.getHeaders();
        headers = RequestUtils.getUserAgentHeader(headers);
        // The token is read when headers are built, so a token stored after construction is still
        // used.
        headers.put("Authorization", "Bearer " + PreferencesManager.getInstance(AstroChatApplication.getInstance().getContext()).getAuthToken());
        // Asks for the device's default language first, with English as a lower-weighted fallback
        // at q=0.7.
        headers.put("Accept-Language", Locale.getDefault().getLanguage() + ", en;q=0.7");
        headers.put("signature", mPurchaseSignature);
        return headers;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes the body with the charset named in the response headers; an unknown charset
            // or a non-JSON body becomes a ParseError for the error listener.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(new JSONObject(jsonString),
                HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
        return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }
}
