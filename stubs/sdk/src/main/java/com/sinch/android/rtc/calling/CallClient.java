// Stand-in for the Sinch calling SDK (not served by any registry here): only the members the app calls.
package com.sinch.android.rtc.calling;

import com.sinch.android.rtc.SinchClient;

public class CallClient {

    private final SinchClient mClient;

    public CallClient(SinchClient client) {
        mClient = client;
    }

    /** Places a call (the number is not dialled anywhere); its progress reaches the call's listeners on the main Looper. */
    public Call callPhoneNumber(String phoneNumber) {
        if (!mClient.isStarted()) {
            throw new IllegalStateException("SinchClient is not started");
        }
        Call call = new Call();
        call.place();
        return call;
    }
}
