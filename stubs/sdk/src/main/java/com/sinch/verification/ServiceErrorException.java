// Stand-in for the Sinch verification SDK (not served by any registry here): only the members the app calls.
package com.sinch.verification;

/** The verification service failed. */
public class ServiceErrorException extends Exception {

    public ServiceErrorException(String message) {
        super(message);
    }
}
