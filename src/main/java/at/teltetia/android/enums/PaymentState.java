package at.teltetia.android.enums;

/**
 * add transaction steps
 *
 */
public enum PaymentState {

    /**
     * A step already done, the current one, or one still to come.
     */
    PASSED,
    ACTIVE,
    NEXT;
}
