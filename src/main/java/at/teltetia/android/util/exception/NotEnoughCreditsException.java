/*
 * Checked exception signalling a lack of credits, carrying only a message.
 */
package at.teltetia.android.util.exception;

public class NotEnoughCreditsException extends Exception {
	public NotEnoughCreditsException( String message ) {
		super( message );
	}
}
