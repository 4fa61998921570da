// Stand-in for the Sinch verification SDK (not served by any registry here): only the members the app calls.
package com.sinch.verification;

/** The verification code was wrong. */
public class IncorrectCodeException extends Exception {

    public IncorrectCodeException(String message) {
        super(message);
    }
}
