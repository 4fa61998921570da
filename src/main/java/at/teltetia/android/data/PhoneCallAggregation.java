/*
 * Summarises calls with one contact (id, number, name and time of the latest update) and passes it
 * through a Parcel. Only the four strings are parceled, in the same order on write and read.
 * incoming is not written, so after unparceling it is false.
 */
package at.teltetia.android.data;

import android.os.Parcel;
import android.os.Parcelable;

public class PhoneCallAggregation implements Parcelable {

    public String id;
    public String contactMsisdn;
    public String contactName;
    public String latestUpdate;
    public boolean incoming;

    public static final Creator<PhoneCallAggregation> CREATOR = new Creator<PhoneCallAggregation>() {
        @Override
        public PhoneCallAggregation createFromParcel(Parcel in) {
            return new PhoneCallAggregation(in);
        }

        @Override
        public PhoneCallAggregation[] newArray(int size) {
            return new PhoneCallAggregation[size];
        }
    };


    public PhoneCallAggregation(){

    }

    /**
     * incoming is not set here and stays false.
     */
    public PhoneCallAggregation(String id, String contactMsisdn, String contactName, String latestUpdate){
        this.id = id;
        this.contactMsisdn = contactMsisdn ;
        this.latestUpdate = latestUpdate;
        this.contactName = contactName;
    }

    public PhoneCallAggregation(Parcel in){
        readFromParcel(in);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.contactMsisdn);
        dest.writeString(this.contactName);
        dest.writeString(this.latestUpdate);
    }


    /**
     * Reads the four strings in the order writeToParcel writes them; any field added there must be
     * read here at the same position.
     */
    public void readFromParcel(Parcel in) {
        this.id = in.readString();
        this.contactMsisdn = in.readString();
        this.contactName = in.readString();
        this.latestUpdate = in.readString();

    }


}
