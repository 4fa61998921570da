/*
 * Carries one phone call log entry (id, the id of its aggregation, direction, contact number and
 * name, timestamp and duration) and passes it through a Parcel, with readFromParcel filling every
 * field.
 */
package at.teltetia.android.data;

import android.os.Parcel;
import android.os.Parcelable;

public class PhoneCall implements Parcelable {

    public static final Creator<PhoneCall> CREATOR = new Creator<PhoneCall>() {
        @Override
        public PhoneCall createFromParcel(Parcel in) {
            return new PhoneCall(in);
        }

        @Override
        public PhoneCall[] newArray(int size) {
            return new PhoneCall[size];
        }
    };

    public String id;
    public String phoneCallAggregationId;
    public boolean incoming;
    public String contactMsisdn;
    public String contactName;
    public String timestamp;
    public long duration;


    public PhoneCall(){

    }

    /**
     * Delegates to readFromParcel, so the parcel must come from writeToParcel of this class.
     */
    public PhoneCall(Parcel in) {
        readFromParcel(in);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * All fields are written, including incoming. The
     * order must match readFromParcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.phoneCallAggregationId);
        dest.writeByte((byte) (this.incoming ? 1 : 0));
        dest.writeString(this.contactMsisdn);
        dest.writeString(this.contactName);
        dest.writeString(this.timestamp);
        dest.writeLong(this.duration);
    }


    /**
     * incoming is read from a single byte, so any nonzero value counts as true; duration is read
     * as a long to match writeLong.
     */
    public void readFromParcel(Parcel in) {
        this.id = in.readString();
        this.phoneCallAggregationId = in.readString();
        this.incoming = in.readByte() != 0;
        this.contactMsisdn = in.readString();
        this.contactName = in.readString();
        this.timestamp = in.readString();
        this.duration = in.readLong();
    }


}
