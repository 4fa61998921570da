package at.teltetia.android.enums;

/**
 * call status enum
 *
 */
public enum CallStatus {

    /**
     * register a call
     */
    START_CALL,
    /**
     * Counterpart to START_CALL.
     */
    STOP_CALL,
    /**
     * update current call length
     */
    UPDATE_TIMER,
    /**
     * set data for current call
     */
    UPDATE_ONGOING_CALL
}
