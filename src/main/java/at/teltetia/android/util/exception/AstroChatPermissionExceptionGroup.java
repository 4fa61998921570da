/*
 * Unchecked exception carrying the permissions found missing; the no-argument constructor leaves
 * both the stored message and that array null.
 */
package at.teltetia.android.util.exception;

public class AstroChatPermissionExceptionGroup extends RuntimeException{

	private String mMessage;
	private String[] mMissingPermissions;

	public AstroChatPermissionExceptionGroup(){};

	public AstroChatPermissionExceptionGroup( String message, String[] missingPermissions ) {
		super( message );
		mMessage = message;
		mMissingPermissions = missingPermissions;
	}

	public String[] getMissingPermissions () {
		return mMissingPermissions;
	}
}
