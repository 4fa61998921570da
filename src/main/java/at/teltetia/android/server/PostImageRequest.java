package at.teltetia.android.server;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads an image as {"image": "<base64 JPEG>"}. The body is the request JSON, so the replay
 * after a 401 sends the image again.
 */
public class PostImageRequest extends CustomJsonObjectRequest {

    public PostImageRequest(int method, String url, JSONObject jsonRequest,
                            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener,
                            String base64Image) {
        super(method, url, withImage(jsonRequest, base64Image), listener, errorListener);
    }

    private static JSONObject withImage(JSONObject jsonRequest, String base64Image) {
        JSONObject body = jsonRequest == null ? new JSONObject() : jsonRequest;
        try {
            body.put("image", base64Image);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }
}
