/*
 * Passes Volley success responses to _lambda$contactsAstroMatchRequestSuccessListener$10 on the
 * service bound at creation. The response is cast to JSONObject, so the listener only fits
 * requests whose result is a JSONObject; any other type throws ClassCastException.
 */
package at.teltetia.android.service;

import com.android.volley.Response;

import org.json.JSONObject;

final /* synthetic */ class AstroChatService$$Lambda$11 implements Response.Listener {
    private final AstroChatService arg$1;

    private AstroChatService$$Lambda$11(AstroChatService services) {
        this.arg$1 = services;
    }

    private static Response.Listener get$Lambda(AstroChatService services) {
        return new AstroChatService$$Lambda$11(services);
    }

    public static Response.Listener lambdaFactory$(AstroChatService services) {
        return new AstroChatService$$Lambda$11(services);
    }

    @Override
    public void onResponse(Object response) {
        this.arg$1._lambda$contactsAstroMatchRequestSuccessListener$10((JSONObject) response);
    }
}
