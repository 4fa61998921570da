// Stand-in for the Sinch verification SDK (not served by any registry here): only the members the app calls.
package com.sinch.verification;

import android.os.Handler;
import android.os.Looper;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A flash call verification. A valid number counts as called; the stand-in then does what the real
 * service's callback does: it tells the app's backend (POST &lt;server&gt;/sinch/verified, where the
 * server is the system property "at.teltetia.android.server"; skipped when unset) that the number
 * is verified. Listener callbacks run on the main Looper.
 */
public class Verification {

    public static final String SERVER_PROPERTY = "at.teltetia.android.server";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mNumber;
    private final VerificationListener mListener;

    /**
     * Only the number and listener are kept, so the application key from the config is never sent,
     * whereas Sinch authenticates its verification requests with that key.
     */
    Verification(String number, VerificationListener listener) {
        mNumber = number;
        mListener = listener;
    }

    public void initiate() {
        if (!isValidNumber(mNumber)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onInitiationFailed(new InvalidInputException("Invalid phone number: " + mNumber));
                }
            });
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onInitiated(new InitiationResult());
            }
        });
        // No flash call is placed or intercepted, so onVerified here depends only on the backend
        // POST; Sinch reports verification only after the call to the number is intercepted on the
        // device.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Exception failure = null;
                try {
                    reportVerified();
                } catch (IOException | JSONException e) {
                    failure = new ServiceErrorException("Verification callback failed: " + e);
                }
                final Exception result = failure;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            mListener.onVerified();
                        } else {
                            mListener.onVerificationFailed(result);
                        }
                    }
                });
            }
        }, "SinchVerification").start();
    }

    private static boolean isValidNumber(String number) {
        if (number == null) {
            return false;
        }
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            return util.isValidNumber(util.parse(number, null));
        } catch (NumberParseException e) {
            return false;
        }
    }

    private void reportVerified() throws IOException, JSONException {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) {
            return;
        }
        byte[] body = new JSONObject().put("msisdn", mNumber).toString().getBytes("UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(server.replaceAll("/+$", "") + "/sinch/verified").openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code);
            }
        } finally {
            connection.disconnect();
        }
    }
}
