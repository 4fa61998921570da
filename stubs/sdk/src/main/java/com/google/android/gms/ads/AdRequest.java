// Stand-in for Google Mobile Ads (play-services-ads, not served by any registry here): only the members the app calls.
package com.google.android.gms.ads;

public final class AdRequest {

    /** The request went through but there was no ad to show. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
