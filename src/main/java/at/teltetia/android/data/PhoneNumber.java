/*
 * Describes one phone number of a contact: its formatted and original forms, calling and country
 * codes, a description, a numeric type and a favourite flag, and passes it through a Parcel.
 * isMobile, isWork and isHome each test mNumberType against one fixed code, so at most one can be
 * true, and all are false for the default -1. Writing and reading the parcel follow one order:
 * formatted number, original number, type, calling code, country code, description, favourite
 * byte.
 */
package at.teltetia.android.data;

import android.os.Parcel;
import android.os.Parcelable;

public class PhoneNumber implements Parcelable {


    private String mOriginalNumber;
    private String mFormattedNumber;
    private String mCallingCode;
    private String mCountryCode;
    private String mDescription;
    /**
     * -1 is the default, which none of the type checks match.
     */
    private int mNumberType = -1;
    private boolean mIsFavourite = false;


    public PhoneNumber() {

    }

    /**
     * The original number and favourite flag are not taken here; they stay null and false until
     * their setters run.
     */
    public PhoneNumber(String formattedNumber, int numberType, String callingCode, String countryCode, String description) {
        this.mFormattedNumber = formattedNumber;
        this.mNumberType = numberType;
        this.mCallingCode = callingCode;
        this.mCountryCode = countryCode;
        this.mDescription = description;
    }

    /**
     * Reads in the order writeToParcel writes; the favourite flag is one byte where nonzero means
     * true.
     */
    protected PhoneNumber(Parcel in) {
        this.mFormattedNumber = in.readString();
        this.mOriginalNumber = in.readString();
        this.mNumberType = in.readInt();
        this.mCallingCode = in.readString();
        this.mCountryCode = in.readString();
        this.mDescription = in.readString();
        this.mIsFavourite = in.readByte() != 0;

    }

    public static final Creator<PhoneNumber> CREATOR = new Creator<PhoneNumber>() {
        @Override
        public PhoneNumber createFromParcel(Parcel in) {
            return new PhoneNumber(in);
        }

        @Override
        public PhoneNumber[] newArray(int size) {
            return new PhoneNumber[size];
        }
    };

    public String getCallingCode() {
        return mCallingCode;
    }

    public void setCallingCode(String callingCode) {
        this.mCallingCode = callingCode;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public void setCountryCode(String countryCode) {
        this.mCountryCode = countryCode;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    // number type codes: 1 = home, 2 = mobile, 3 = work
    public boolean isMobile() {

        boolean isMobile = false;

        // Only an exact type of 2 counts; a type of 0 or -1 gives false.
        if (mNumberType == 2) {
            isMobile = true;
        }

        return isMobile;
    }

    public boolean isWork() {

        boolean isWorkPhone = false;

        if (mNumberType == 3) {
            isWorkPhone = true;
        }

        return isWorkPhone;
    }

    public boolean isHome() {

        boolean isHome = false;

        if (mNumberType == 1) {
            isHome = true;
        }

        return isHome;
    }

    public String getFormattedNumber() {
        return mFormattedNumber;
    }

    public void setFormattedNumber(String mFormattedNumber) {
        this.mFormattedNumber = mFormattedNumber;
    }

    /**
     * Accepts any int; only 1, 2 and 3 are recognised by the checks above.
     */
    public void setNumberType(int type) {
        this.mNumberType = type;
    }

    public int getNumberType() {
        return mNumberType;
    }

    public boolean isFavourite() {
        return mIsFavourite;
    }

    public void setIsFavourite(boolean isFavourite) {
        this.mIsFavourite = isFavourite;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getOriginalNumber() {
        return mOriginalNumber;
    }

    public void setOriginalNumber(String originalNumber) {
        this.mOriginalNumber = originalNumber;
    }

    /**
     * Null strings and a -1 type are written as they are; Parcel writes a null string so
     * readString returns null on the other side.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mFormattedNumber);
        dest.writeString(mOriginalNumber);
        dest.writeInt(mNumberType);
        dest.writeString(mCallingCode);
        dest.writeString(mCountryCode);
        dest.writeString(mDescription);
        dest.writeByte((byte) (mIsFavourite ? 1 : 0));
    }
}
