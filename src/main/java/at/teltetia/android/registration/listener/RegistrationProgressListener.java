/*
 * Declares eight no-argument callbacks for registration steps (start, credentials entered,
 * completion, finish, number edit, message failure and retry, flash-call failure), and
 * RegistrationActivity implements every one.
 */
package at.teltetia.android.registration.listener;

/**
 * Interface for Registration callbacks.
 * Implemented in {@link at.teltetia.android.registration.ui.activity.RegistrationActivity}
 */
public interface RegistrationProgressListener {
	void onRegistrationInit();

	void onRegistrationCredentialsEntered();

	void onRegistrationComplete();

	void onRegistrationFinished();

	void onPhoneNumberEdit();

	void onMessageFail();

	void onMessageRetry();

	void onFlashCallFailed();
}
