/*
 * Passes Volley success responses, cast to JSONObject, to
 * _lambda$createPostImageRequestSuccessListener$12 on the bound service. The string given at
 * creation is passed first with every response. Each listener is therefore tied to one string, and
 * a different string needs a new listener.
 */
package at.teltetia.android.service;

import com.android.volley.Response;

import org.json.JSONObject;

final /* synthetic */ class AstroChatService$$Lambda$13 implements Response.Listener {
    private final AstroChatService arg$1;
    private final String arg$2;

    private AstroChatService$$Lambda$13(AstroChatService services, String str) {
        this.arg$1 = services;
        this.arg$2 = str;
    }

    private static Response.Listener get$Lambda(AstroChatService services, String str) {
        return new AstroChatService$$Lambda$13(services, str);
    }

    public static Response.Listener lambdaFactory$(AstroChatService services, String str) {
        return new AstroChatService$$Lambda$13(services, str);
    }

    @Override
    public void onResponse(Object response) {
        this.arg$1._lambda$createPostImageRequestSuccessListener$12(this.arg$2, (JSONObject) response);
    }
}
