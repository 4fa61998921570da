// Stand-in for Crashlytics Answers (not served by any registry here): only the members the app calls.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomEvent {

    private final String mName;
    private final Map<String, String> mAttributes = new LinkedHashMap<>();

    public CustomEvent(String eventName) {
        mName = eventName;
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        mAttributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return mName + " " + mAttributes;
    }
}
