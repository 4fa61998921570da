/*
 * Value object carrying one of the status constants below plus optional data: the caller ID of a
 * received flash call or the code from a received SMS.
 */
package at.teltetia.android.registration.event;

public class UserVerificationEvent {
    public static final String START_USER_REGISTRATION = "StartUserRegistration";
    public static final String USER_ALREADY_REGISTERED = "UserAlreadyRegistered";
    public static final String SMS_SUCCESS = "SmsSuccess";
    public static final String SMS_RECEIVED = "SmsReceived";
    public static final String SMS_FAILURE = "SmsFailure";
    public static final String FLASH_CALL_FAILURE = "FlashCallFailure";
    public static final String GCM_REGISTRATION_COMPLETE = "GcmRegistrationComplete";
    public static final String FLASH_CALL_PENDING = "FlashCallPending";
    public static final String FLASH_CALL_RECEIVED = "FlashCallReceived";
    public static final String SMS_VERIFICATION_CODE_SENT = "SmsVerificationCodeSent";
    public static final String FLASH_CALL_SUCCESS = "FlashCallSuccess";

    private String mStatus;
    private String mCli;
    private String mSmsVerificationCode;

    public UserVerificationEvent(String status) {
        mStatus = status;
    }

    /**
     * The data lands in the field matching the status and is dropped for any other status, leaving
     * both getters null; for example (SMS_RECEIVED, "1234") sets only the SMS code.
     */
    public UserVerificationEvent(String status, String data) {
        mStatus = status;

        // A switch on a String throws NullPointerException when status is null, so this
        // constructor needs a non-null status.
        switch (status) {
            case FLASH_CALL_RECEIVED:
                mCli = data;
                break;
            case SMS_RECEIVED:
                mSmsVerificationCode = data;
                break;
        }
    }

    public String getStatus() {
        return mStatus;
    }

    public String getCli() {
        return mCli;
    }

    public String getSmsVerificationCode() {
        return mSmsVerificationCode;
    }
}
