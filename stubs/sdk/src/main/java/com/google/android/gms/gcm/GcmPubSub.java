// Stand-in for Google Cloud Messaging (play-services-gcm, not served by any registry here): only the members the app calls.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/** Topic subscriptions, kept on the device (there is no GCM server to tell). */
public class GcmPubSub {

    private static final String PREFS = "com.google.android.gms.gcm.pubsub";

    private final SharedPreferences mPrefs;

    private GcmPubSub(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context);
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        if (registrationToken == null || registrationToken.isEmpty()) {
            throw new IllegalArgumentException("Invalid registration token: " + registrationToken);
        }
        if (topic == null || !topic.matches("/topics/[a-zA-Z0-9-_.~%]{1,900}")) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
        synchronized (GcmPubSub.class) {
            Set<String> topics = new HashSet<>(mPrefs.getStringSet(registrationToken, new HashSet<String>()));
            topics.add(topic);
            mPrefs.edit().putStringSet(registrationToken, topics).apply();
        }
    }
}
