// Stand-in for the Sinch calling SDK (not served by any registry here): only the members the app calls.
package com.sinch.android.rtc;

import android.text.TextUtils;

import com.sinch.android.rtc.calling.CallClient;

import java.util.ArrayList;
import java.util.List;

/**
 * A client that starts at once when its context, key and user id are set. There is no network:
 * calls are placed through {@link CallClient}, whose far end answers by itself.
 */
public class SinchClient {

    private final SinchClientBuilder mConfig;
    private final List<SinchClientListener> mListeners = new ArrayList<>();
    private boolean mSupportCalling;
    private boolean mStarted;
    private CallClient mCallClient;

    SinchClient(SinchClientBuilder config) {
        mConfig = config;
    }

    public void checkManifest() {
        if (mConfig.context == null) {
            throw new IllegalStateException("SinchClient has no context");
        }
    }

    public void setSupportCalling(boolean supportCalling) {
        mSupportCalling = supportCalling;
    }

    public void setSupportActiveConnectionInBackground(boolean support) {
        // No connection is held, so there is nothing to keep in the background.
    }

    public void setSupportPushNotifications(boolean support) {
        // Push is never sent by this stand-in.
    }

    public void startListeningOnActiveConnection() {
    }

    public void stopListeningOnActiveConnection() {
    }

    public void addSinchClientListener(SinchClientListener listener) {
        mListeners.add(listener);
    }

    /** Starts synchronously: isStarted() is true when this returns, unless the setup is incomplete. */
    public void start() {
        if (mConfig.context == null || TextUtils.isEmpty(mConfig.applicationKey) || TextUtils.isEmpty(mConfig.userId)) {
            SinchError error = new SinchError("context, application key and user id are required");
            for (SinchClientListener listener : new ArrayList<>(mListeners)) {
                listener.onClientFailed(this, error);
            }
            return;
        }
        mStarted = true;
        for (SinchClientListener listener : new ArrayList<>(mListeners)) {
            listener.onClientStarted(this);
        }
    }

    public void stop() {
        if (!mStarted) {
            return;
        }
        mStarted = false;
        for (SinchClientListener listener : new ArrayList<>(mListeners)) {
            listener.onClientStopped(this);
        }
    }

    public void terminate() {
        stop();
        mListeners.clear();
    }

    public boolean isStarted() {
        return mStarted;
    }

    public CallClient getCallClient() {
        if (!mSupportCalling) {
            throw new IllegalStateException("calling is not enabled on this SinchClient");
        }
        if (mCallClient == null) {
            mCallClient = new CallClient(this);
        }
        return mCallClient;
    }
}
