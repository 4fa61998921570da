// Stand-in for Google Cloud Messaging (play-services-gcm, not served by any registry here): only the members the app calls.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    /** Scope of the instance ID tokens that GCM messages are sent to. */
    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }
}
