// Stand-in for the Sinch verification SDK (not served by any registry here): only the members the app calls.
package com.sinch.verification;

/** The verification code could not be intercepted. */
public class CodeInterceptionException extends Exception {

    public CodeInterceptionException(String message) {
        super(message);
    }
}
