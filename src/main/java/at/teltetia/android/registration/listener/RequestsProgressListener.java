package at.teltetia.android.registration.listener;

/**
 * Callback interface for event when the request is done
 * Implemented in {@link at.teltetia.android.registration.ui.activity.RegistrationActivity}
 */
public interface RequestsProgressListener {
	void onRegistrationFlowStartRequest();

	void onRegistrationSMSRequest();

	void onValidationFlashCallRequest(String flashCallCLI);

	void onAuthenticationRequestSent();

	/**
	 * Receives the SMS verification code, which RegistrationActivity forwards to the service for
	 * validation.
	 */
	void onValidationSMSRequest(String smsVerificationCode);

	void onUserAlreadyRegistered();

	void onFlashCallRequestSent();
}
