// Stand-in for the Sinch verification SDK (not served by any registry here): only the members the app calls.
package com.sinch.verification;

/** The number to verify is not a valid phone number. */
public class InvalidInputException extends Exception {

    public InvalidInputException(String message) {
        super(message);
    }
}
