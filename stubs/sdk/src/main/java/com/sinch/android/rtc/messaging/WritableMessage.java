// Stand-in for the Sinch calling SDK (not served by any registry here): only the members the app calls.
package com.sinch.android.rtc.messaging;

/** Only held as a type by the app. */
public class WritableMessage {
}
