/*
 * Carries one last-seen timestamp as a string; it is empty until set, with no format checked.
 */
package at.teltetia.android.event;

/**
 * update chat user last seen
 *
 */
public class UserLastSeenEvent {

    private String mTimestamp = "";

    public String getmTimestamp() {
        return mTimestamp;
    }

    public void setmTimestamp(String mTimestamp) {
        this.mTimestamp = mTimestamp;
    }
}
