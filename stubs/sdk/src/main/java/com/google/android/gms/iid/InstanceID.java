// Stand-in for Google Instance ID (play-services-iid, not served by any registry here): only the members the app calls.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/**
 * The install's instance ID, made once and kept in SharedPreferences, and its tokens
 * "&lt;id&gt;:&lt;authorizedEntity&gt;-&lt;random&gt;", one per entity and scope, kept likewise.
 */
public class InstanceID {

    private static final String PREFS = "com.google.android.gms.iid";
    private static final String KEY_ID = "id";

    private final SharedPreferences mPrefs;

    private InstanceID(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty() || scope == null || scope.isEmpty()) {
            throw new IOException("INVALID_PARAMETERS");
        }
        synchronized (InstanceID.class) {
            String key = "token|" + authorizedEntity + "|" + scope;
            String token = mPrefs.getString(key, null);
            if (token == null) {
                token = getId() + ":" + authorizedEntity + "-" + randomId();
                mPrefs.edit().putString(key, token).apply();
            }
            return token;
        }
    }

    private String getId() {
        String id = mPrefs.getString(KEY_ID, null);
        if (id == null) {
            id = randomId();
            mPrefs.edit().putString(KEY_ID, id).apply();
        }
        return id;
    }

    private static String randomId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
