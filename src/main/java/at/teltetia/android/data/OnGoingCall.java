/*
 * Holds the state of a call in progress (speaker, Bluetooth and mute flags, the contact's id and
 * number, and a previous audio source) and passes it through a Parcel. writeToParcel and the
 * Parcel constructor handle five values in the same order. mPreviousSource is not among them, so
 * an unparceled copy has -1 there.
 */
package at.teltetia.android.data;

import android.os.Parcel;
import android.os.Parcelable;

public class OnGoingCall implements Parcelable {


    public static final Creator<OnGoingCall> CREATOR = new Creator<OnGoingCall>() {
        @Override
        public OnGoingCall createFromParcel(Parcel in) {
            return new OnGoingCall(in);
        }

        @Override
        public OnGoingCall[] newArray(int size) {
            return new OnGoingCall[size];
        }
    };
    private boolean mSpeakerOn = false;
    private boolean mBluetoothOn = false;
    private boolean mMuteOn = false;
    /**
     * -1 is the value until setPreviousSource is called; it is a plain int, not an AUDIO_SOURCES
     * value.
     */
    private int mPreviousSource = -1;
    /**
     * -1 and an empty string are the defaults until a contact is set.
     */
    private long mContactId = -1;
    private String mContactNumber = "";

    public OnGoingCall() {

    }

    /**
     * Reads the three flags as bytes, nonzero meaning true, then the id and number, in the order
     * writeToParcel writes them.
     */
    protected OnGoingCall(Parcel in) {
        this.mSpeakerOn = in.readByte() != 0;
        this.mBluetoothOn = in.readByte() != 0;
        this.mMuteOn = in.readByte() != 0;
        this.mContactId = in.readLong();
        this.mContactNumber = in.readString();

    }

    public boolean isSpeakerOn() {
        return mSpeakerOn;
    }

    public void setSpeakerOn(boolean speakerOn) {
        this.mSpeakerOn = speakerOn;
    }

    public boolean isBluetoothOn() {
        return mBluetoothOn;
    }

    public void setBluetoothOn(boolean bluetoothOn) {
        this.mBluetoothOn = bluetoothOn;
    }

    public boolean isMuteOn() {
        return mMuteOn;
    }

    public void setMuteOn(boolean muteOn) {
        this.mMuteOn = muteOn;
    }

    public long getContactId() {
        return mContactId;
    }

    public void setContactId(long contactId) {
        this.mContactId = contactId;
    }

    public String getContactNumber() {
        return mContactNumber;
    }

    public void setContactNumber(String contactNumber) {
        this.mContactNumber = contactNumber;
    }

    public void setPreviousSource(int source) {
        this.mPreviousSource = source;
    }

    public int getPreviousSource() {
        return mPreviousSource;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeByte((byte) (this.mSpeakerOn ? 1 : 0));
        dest.writeByte((byte) (this.mBluetoothOn ? 1 : 0));
        dest.writeByte((byte) (this.mMuteOn ? 1 : 0));

        dest.writeLong(this.mContactId);
        dest.writeString(this.mContactNumber);
    }

    public enum AUDIO_SOURCES {SPEAKER, BLUETOOTH, PHONE }


}
