// Stand-in for the Sinch calling SDK (not served by any registry here): only the members the app calls.
package com.sinch.android.rtc.calling;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * An outgoing call. Once placed it reports progressing; the far end picks up after
 * {@link #ANSWER_DELAY_MS}, and the call ends on {@link #hangup()}. Callbacks run on the main Looper.
 */
public class Call {

    /** How long the far end rings before it answers. */
    public static final long ANSWER_DELAY_MS = 3000;

    /** Wall clock taken from the monotonic clock, so it moves with a test's Looper clock too. */
    private static final long EPOCH_OFFSET_MS = System.currentTimeMillis() - SystemClock.elapsedRealtime();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<CallListener> mListeners = new ArrayList<>();
    private final String mCallId = UUID.randomUUID().toString();
    private CallState mState = CallState.INITIATING;
    private long mEstablishedTime;
    private long mEndedTime;

    private final Runnable mAnswer = new Runnable() {
        @Override
        public void run() {
            if (mState != CallState.PROGRESSING) {
                return;
            }
            mState = CallState.ESTABLISHED;
            mEstablishedTime = nowSeconds();
            for (CallListener listener : new ArrayList<>(mListeners)) {
                listener.onCallEstablished(Call.this);
            }
        }
    };

    Call() {
    }

    void place() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mState != CallState.INITIATING) {
                    return;
                }
                mState = CallState.PROGRESSING;
                for (CallListener listener : new ArrayList<>(mListeners)) {
                    listener.onCallProgressing(Call.this);
                }
                mHandler.postDelayed(mAnswer, ANSWER_DELAY_MS);
            }
        });
    }

    public String getCallId() {
        return mCallId;
    }

    public CallState getState() {
        return mState;
    }

    public CallDetails getDetails() {
        return new CallDetails(mEstablishedTime, mEndedTime);
    }

    public void addCallListener(CallListener listener) {
        mListeners.add(listener);
    }

    /** Ends the call; onCallEnded follows on the main Looper. A call that has ended stays ended. */
    public void hangup() {
        if (mState == CallState.ENDED) {
            return;
        }
        mHandler.removeCallbacks(mAnswer);
        mState = CallState.ENDED;
        mEndedTime = nowSeconds();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CallListener listener : new ArrayList<>(mListeners)) {
                    listener.onCallEnded(Call.this);
                }
            }
        });
    }

    private static long nowSeconds() {
        return (EPOCH_OFFSET_MS + SystemClock.elapsedRealtime()) / 1000;
    }
}
