/*
 * Passes Volley success responses, cast to JSONObject, to the static
 * _lambda$createPostPreferencesSuccessListener$14. It holds no state, so lambdaFactory$ returns
 * one shared instance.
 */
package at.teltetia.android.service;

import com.android.volley.Response;

import org.json.JSONObject;

final /* synthetic */ class AstroChatService$$Lambda$15 implements Response.Listener {
    private static final AstroChatService$$Lambda$15 instance = new AstroChatService$$Lambda$15();

    private AstroChatService$$Lambda$15() {
    }

    public static Response.Listener lambdaFactory$() {
        return instance;
    }

    @Override
    public void onResponse(Object response) {
        AstroChatService._lambda$createPostPreferencesSuccessListener$14((JSONObject) response);
    }
}
