// Stand-in for the Sinch calling SDK (not served by any registry here): only the members the app calls.
package com.sinch.android.rtc;

/** Handed to onRegistrationCredentialsRequired, which this stand-in never calls. */
public interface ClientRegistration {
}
