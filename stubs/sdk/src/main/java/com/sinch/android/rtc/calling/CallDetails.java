// Stand-in for the Sinch calling SDK (not served by any registry here): only the members the app calls.
package com.sinch.android.rtc.calling;

/** Times in seconds since the epoch; 0 when the call never got that far. */
public class CallDetails {

    private final long mEstablishedTime;
    private final long mEndedTime;

    CallDetails(long establishedTime, long endedTime) {
        mEstablishedTime = establishedTime;
        mEndedTime = endedTime;
    }

    public long getEstablishedTime() {
        return mEstablishedTime;
    }

    public long getEndedTime() {
        return mEndedTime;
    }
}
