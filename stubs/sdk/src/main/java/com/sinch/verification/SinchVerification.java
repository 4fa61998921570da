// Stand-in for the Sinch verification SDK (not served by any registry here): only the members the app calls.
package com.sinch.verification;

public final class SinchVerification {

    private SinchVerification() {
    }

    public static Config.Builder config() {
        return new Config.Builder();
    }

    /** A flash call verification of an international number such as "+43…". */
    public static Verification createFlashCallVerification(Config config, String number, String custom,
            VerificationListener listener) {
        return new Verification(number, listener);
    }
}
