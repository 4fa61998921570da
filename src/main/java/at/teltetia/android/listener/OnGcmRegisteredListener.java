/*
 * Callbacks delivering either a GCM registration key or the exception that stopped registration.
 */
package at.teltetia.android.listener;

public interface OnGcmRegisteredListener {
    void OnGcmRegistered(String registrationKey);

	void OnGcmRegistrationError(Exception exception);
}
