package at.teltetia.android.event;

/**
 * on transaction done
 *
 */
public class UpdateTransactionHistoryEvent {
}
