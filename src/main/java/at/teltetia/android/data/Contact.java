/*
 * Represents a contact with its numbers and status flags, and is parcelable for passing between
 * components. equals decides by the most specific identifier that both sides have. Parcel writing
 * and reading share one field order, and the phone number list is not parcelled.
 */
package at.teltetia.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Contact implements Parcelable {

	public enum Type { LANDLINE, MOBILE };

	public long contactId;
	public String rawContactId;
	public int id;
	public String name;
	public String numberType;
	public String customName;
	public String photoUri;
	public String lookupKey;
	public String msisdn;
	public String contactNumber;
	public boolean isAstroUser;
	public boolean isNativeContact;
	public int smsCost;
	public String lastUpdate;
	public boolean isTyping;


	/**
	 * Not written to the parcel, so a Contact rebuilt from a parcel starts with an empty list.
	 */
	private ArrayList<PhoneNumber> mPhoneNumberList = new ArrayList<>();

	/**
	 * id, contactId, rawContactId and isNativeContact keep their default values.
	 */
	public Contact(String name, String numberType, String customName, String photoUri, String lookupKey, String msisdn, String contactNumber, boolean isAstroUser, int smsCost, String lastUpdate, boolean isTyping) {
		this.name = name;
		this.numberType = numberType;
		this.customName = customName;
		this.photoUri = photoUri;
		this.lookupKey = lookupKey;
		this.msisdn = msisdn;
		this.contactNumber = contactNumber;
		this.isAstroUser = isAstroUser;
		this.smsCost = smsCost;
		this.lastUpdate = lastUpdate;
		this.isTyping = isTyping;
	}

	public Contact() {
	}

	public Contact(Parcel pc) {
		this.readFromParcel(pc);
	}


	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if(o instanceof Contact){
			Contact that = (Contact) o;
			try {
				// later fields, when present on both sides, decide over earlier ones
				result = (that.name != null && this.name != null) && (that.name.equals(this.name));
				if (that.lookupKey != null && this.lookupKey != null) result = that.lookupKey.equals(this.lookupKey);
				if (that.msisdn != null && this.msisdn != null) result = that.msisdn.equals(this.msisdn);
				if (that.contactNumber != null && this.contactNumber != null) result = that.contactNumber.equals(this.contactNumber);
			}catch(Exception e){
				e.printStackTrace();
				result = false;
			}
		}
		return result;
	}

	public void setPhoneNumberList(ArrayList<PhoneNumber> phoneNumberList) {
		this.mPhoneNumberList = phoneNumberList;
	}

	public ArrayList<PhoneNumber> getPhoneNumberList(){
		return mPhoneNumberList;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must match readFromParcel exactly, or every later field is misread.
		dest.writeInt(this.id);
		dest.writeLong(this.contactId);
		dest.writeString(this.rawContactId);
		dest.writeString(this.name);
		dest.writeString(this.numberType);
		dest.writeString(this.customName);
		dest.writeString(this.photoUri);
		dest.writeString(this.lookupKey);
		dest.writeString(this.msisdn);
		dest.writeString(this.contactNumber);
		dest.writeByte((byte)(this.isAstroUser ? 1 : 0));
		dest.writeByte((byte)(this.isNativeContact ? 1 : 0));
		dest.writeInt(this.smsCost);
		dest.writeString(this.lastUpdate);
		dest.writeByte((byte)(this.isTyping ? 1 : 0));
	}

	public void readFromParcel(Parcel pc) {
		this.id = pc.readInt();
		this.contactId = pc.readLong();
		this.rawContactId = pc.readString();
		this.name = pc.readString();
		this.numberType = pc.readString();
		this.customName = pc.readString();
		this.photoUri = pc.readString();
		this.lookupKey = pc.readString();
		this.msisdn = pc.readString();
		this.contactNumber = pc.readString();
		// Booleans travel as bytes, and any non-zero byte is true.
		this.isAstroUser = pc.readByte()!=0;
		this.isNativeContact = pc.readByte()!=0;
		this.smsCost = pc.readInt();
		this.lastUpdate = pc.readString();
		this.isTyping = pc.readByte()!=0;
	}

	public static final Creator<Contact>  CREATOR = new Creator<Contact>() {

		@Override
		public Contact createFromParcel(Parcel source) {
			return new Contact(source);
		}

		@Override
		public Contact[] newArray(int size) {
			return new Contact[size];
		}
	};

	public boolean isBot() {
		// Matches case-insensitively, so "ASTROBOT" also counts as the bot.
		return name != null && name.equalsIgnoreCase("Astrobot");
	}
}
