// Stand-in for Crashlytics Answers (not served by any registry here): only the members the app calls.
package com.crashlytics.android.answers;

import android.util.Log;

/** Writes each event to the log; nothing is sent anywhere. */
public class Answers {

    private static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    private Answers() {
    }

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.i(TAG, event.toString());
    }
}
