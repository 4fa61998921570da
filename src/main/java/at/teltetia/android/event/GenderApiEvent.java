package at.teltetia.android.event;

/**
 * result of the gender API for the name the user gave the bot
 *
 */
public class GenderApiEvent {

    /**
     * Accuracy is the API's confidence in percent, 0 when the request failed.
     */
    private String mName;
    private String mGender;
    private int mAccuracy;

    public GenderApiEvent(String name, String gender, int accuracy) {
        this.mName = name;
        this.mGender = gender;
        this.mAccuracy = accuracy;
    }

    public String getmName() {
        return mName;
    }

    public int getmAccuracy() {
        return mAccuracy;
    }
}
