// Stand-in for the Sinch calling SDK (not served by any registry here): only the members the app calls.
package com.sinch.android.rtc;

public class SinchError {

    private final String mMessage;

    public SinchError(String message) {
        mMessage = message;
    }

    @Override
    public String toString() {
        return "SinchError: " + mMessage;
    }
}
