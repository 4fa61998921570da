/*
 * Passes Volley errors to _lambda$createPostImageRequestErrorListener$13 on the bound service. The
 * string given at creation is passed first with every error. Each listener is therefore tied to
 * one string, and a different string needs a new listener.
 */
package at.teltetia.android.service;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final /* synthetic */ class AstroChatService$$Lambda$14 implements Response.ErrorListener {
    private final AstroChatService arg$1;
    private final String arg$2;

    private AstroChatService$$Lambda$14(AstroChatService services, String str) {
        this.arg$1 = services;
        this.arg$2 = str;
    }

    private static Response.ErrorListener get$Lambda(AstroChatService services, String str) {
        return new AstroChatService$$Lambda$14(services, str);
    }

    public static Response.ErrorListener lambdaFactory$(AstroChatService services, String str) {
        return new AstroChatService$$Lambda$14(services, str);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        this.arg$1._lambda$createPostImageRequestErrorListener$13(this.arg$2, error);
    }
}
