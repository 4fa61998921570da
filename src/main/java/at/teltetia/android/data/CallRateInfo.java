/*
 * Carries call-rate data for a country and line type between Android components as a Parcelable.
 * writeToParcel and readFromParcel must keep the same field order.
 */
package at.teltetia.android.data;

import android.os.Parcel;
import android.os.Parcelable;

public class CallRateInfo implements Parcelable {

	public enum LINE_TYPE {FIXED, MOBILE};

	public String country;

	public String type;

	public int rate;

	public int estimatedTime;

	public boolean canCall;

	public CallRateInfo() {
	}

	public CallRateInfo(Parcel pc) {
		this.readFromParcel(pc);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.country);
		dest.writeString(this.type);
		dest.writeInt(this.rate);
		dest.writeInt(this.estimatedTime);
		// Parcel has no boolean writer here, so it is written as 1 or 0, and any non-zero byte
		// reads back as true.
		dest.writeByte((byte)(canCall ? 1 : 0));
	}

	public void readFromParcel(Parcel pc) {
		this.country = pc.readString();
		this.type = pc.readString();
		this.rate = pc.readInt();
		this.estimatedTime = pc.readInt();
		this.canCall = pc.readByte()!=0;
	}

	/**
	 * The Parcelable framework looks up this static field by name to rebuild instances and arrays.
	 */
	public static final Parcelable.Creator<CallRateInfo>  CREATOR = new Parcelable.Creator<CallRateInfo>() {

		@Override
		public CallRateInfo createFromParcel(Parcel source) {
			return new CallRateInfo(source);
		}

		@Override
		public CallRateInfo[] newArray(int size) {
			return new CallRateInfo[size];
		}
	};
}
