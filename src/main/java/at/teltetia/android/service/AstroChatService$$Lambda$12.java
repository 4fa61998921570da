/*
 * Passes Volley errors to the static
 * AstroChatService._lambda$contactsAstroMatchRequestErrorListener$11. It holds no state, so
 * lambdaFactory$ gives every request the same instance.
 */
package at.teltetia.android.service;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final /* synthetic */ class AstroChatService$$Lambda$12 implements Response.ErrorListener {
    private static final AstroChatService$$Lambda$12 instance = new AstroChatService$$Lambda$12();

    private AstroChatService$$Lambda$12() {
    }

    public static Response.ErrorListener lambdaFactory$() {
        return instance;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        AstroChatService._lambda$contactsAstroMatchRequestErrorListener$11(error);
    }
}
