/*
 * Passes Volley errors to the static
 * AstroChatService._lambda$createPostPreferencesErrorListener$15. It holds no state, so
 * lambdaFactory$ returns one shared instance.
 */
package at.teltetia.android.service;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final /* synthetic */ class AstroChatService$$Lambda$16 implements Response.ErrorListener {
    private static final AstroChatService$$Lambda$16 instance = new AstroChatService$$Lambda$16();

    private AstroChatService$$Lambda$16() {
    }

    public static Response.ErrorListener lambdaFactory$() {
        return instance;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        AstroChatService._lambda$createPostPreferencesErrorListener$15(error);
    }
}
