package at.teltetia.android.enums;

/**
 * new order step
 *
 */
public enum Payment {

    /**
     * ordinal() follows the declaration order, so reordering changes each step's ordinal.
     */
    PAYMENT_METHOD_SELECTION, PRODUCT_SELECTION, PAYMENT, CONFIRMATION;

}
