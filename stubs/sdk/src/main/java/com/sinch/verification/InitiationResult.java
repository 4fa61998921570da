// Stand-in for the Sinch verification SDK (not served by any registry here): only the members the app calls.
package com.sinch.verification;

/** Handed to onInitiated; the app reads nothing from it. */
public class InitiationResult {

    InitiationResult() {
    }
}
