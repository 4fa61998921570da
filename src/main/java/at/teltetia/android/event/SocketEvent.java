/*
 * Wraps one chat socket event: a type string from the listed constants, plus a payload that is
 * either plain text or a JSON object. Each constructor fills one payload and leaves the other
 * null, so the getter for the payload not given returns null. The setters can change the type and
 * either payload afterwards.
 */
package at.teltetia.android.event;

import android.support.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONObject;

/**
 * chat event types
 *
 */
public class SocketEvent {

    /**
     * Source retention means lint checks these values only at build time; at run time any string,
     * null included, is accepted.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({NEW_MESSAGE, START_TYPING, STOP_TYPING, USER_CONNECTED, USER_DISCONNECTED, USER_JOINED, USER_LEFT})
    public @interface EventType {
    }

    /**
     * Package-private, so code in this package can assign it directly and bypass the annotated
     * setter.
     */
    String eventType;
    public static final String NEW_MESSAGE = "NEW_MESSAGE";
    public static final String START_TYPING = "START_TYPING";
    public static final String STOP_TYPING = "STOP_TYPING";
    public static final String USER_CONNECTED = "USER_CONNECTED";
    public static final String USER_DISCONNECTED = "USER_DISCONNECTED";
    public static final String USER_JOINED = "USER_JOINED";
    public static final String USER_LEFT = "USER_LEFT";
    private String mData;
    private JSONObject mJsonData;

    public SocketEvent(@EventType String eventType, String data) {
        this.eventType = eventType;
        mData = data;
    }

    public SocketEvent(@EventType String eventType, JSONObject jsonData) {
        this.eventType = eventType;
        mJsonData = jsonData;
    }

    public JSONObject getmJsonData() {
        return mJsonData;
    }

    public void setmJsonData(JSONObject mJsonData) {
        this.mJsonData = mJsonData;
    }

    public String getmData() {
        return mData;
    }

    public void setmData(String mData) {
        this.mData = mData;
    }

    public @EventType
    String getmEventType() {
        return eventType;
    }

    public void setmEventType(@EventType String eventType) {
        this.eventType = eventType;
    }
}
