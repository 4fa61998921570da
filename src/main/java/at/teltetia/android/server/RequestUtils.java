/*
 * Builds the headers, query strings and JSON bodies the app sends to its servers. Every method is
 * static and keeps no state; values come from the arguments, from the PreferencesManager singleton
 * (device id, msisdn, auth token) and from the package manager. Several body builders start from
 * getUserInfoParams and add one field, so those bodies carry device_id and, when one is stored,
 * msisdn. A JSONException is printed and swallowed, so each builder still returns an object, which
 * may lack the field that failed.
 */
package at.teltetia.android.server;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import at.teltetia.android.application.AstroChatApplication;
import at.teltetia.android.application.PreferencesManager;
import at.teltetia.android.util.AstroChatUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestUtils {

    /**
     * Address setting for every fixed host the app names: the system property
     * at.teltetia.android.server, where set, stands in for the given host (e.g. a local server).
     */
    public static String host(String givenHost) {
        return System.getProperty("at.teltetia.android.server", givenHost);
    }

    /**
     * Builds a User-Agent of the form <http.agent> <app label>/<versionCode>: base agent A, label
     * L and version 12 give "A L/12". A null map, or any empty map (Collections.emptyMap()
     * included), is replaced by a new HashMap, so callers must use the returned map rather than
     * the one they passed in.
     */
    public static Map<String, String> getUserAgentHeader(Map<String, String> headers) {
        if(headers == null || headers.equals(Collections.emptyMap())) {
            headers = new HashMap<>();
        }

        Context context = AstroChatApplication.getInstance().getContext();

        // Without an application context the headers come back with no User-Agent.
        if (context != null) {
            StringBuilder userAgent = new StringBuilder();
            userAgent.append(System.getProperty("http.agent"));
            userAgent.append(" ");
            userAgent.append(context.getApplicationInfo().loadLabel(context.getPackageManager()));
            userAgent.append("/");
            // If the app's own package cannot be found, the version is left out and the agent ends
            // in a bare slash.
            try {
                userAgent.append(context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            headers.put("User-Agent", userAgent.toString());
        }
        return headers;
    }

    /**
     * Uses the device id stored in preferences, and falls back to AstroChatUtils.getDeviceId only
     * when that is null or empty. msisdn is added only when a non-empty one is stored.
     */
    public static JSONObject getUserInfoParams(Context context) {
        JSONObject jsonObject = new JSONObject();
        String deviceId = PreferencesManager.getInstance(context).getUserDeviceId();
        if(deviceId == null || deviceId.isEmpty()) {
            deviceId = AstroChatUtils.getDeviceId(context);
        }
        String msisdn = PreferencesManager.getInstance(context).getUserMsisdn();
        try {
            jsonObject.put("device_id", deviceId);
            if(msisdn != null && !msisdn.isEmpty()) {
                jsonObject.put("msisdn", msisdn);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public static JSONObject getTypingStatusParams(String state, String msisdn) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("msisdn", msisdn);
            // The time is the device clock in epoch milliseconds when the body is built.
            jsonObject.put("time", System.currentTimeMillis());
            jsonObject.put("event", state);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * msisdn must not be null. A leading plus becomes the 00 prefix, so "+4312345" is sent as
     * "004312345".
     */
    public static JSONObject getTopUpPostOfferParams(String offerId, String msisdn) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("topup_id", offerId);
            jsonObject.put("msisdn", msisdn.startsWith("+") ? msisdn.replace("+", "00") : msisdn);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public static JSONObject getHistoryParams(String dateString) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("since", dateString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public static JSONObject getFinalUrlPostParams(String url) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("url", url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Builds the same body as getTopUpPostOfferParams, with the same topup_id key and the same
     * plus-to-00 rewrite.
     */
    public static JSONObject getRemittancesByAccountPostOfferParams(String offerId, String msisdn) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("topup_id", offerId);
            jsonObject.put("msisdn", msisdn.startsWith("+") ? msisdn.replace("+", "00") : msisdn);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Builds on getUserInfoParams, so the referrer is sent together with this device's own id and
     * msisdn.
     */
    public static JSONObject getInvitationReferrerParams(Context context, String referrerMsisdn) {
        JSONObject jsonObject = getUserInfoParams(context);
        try {
            jsonObject.put("referrer", referrerMsisdn);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * The packageName argument is used as the URL prefix, and the app's own package name goes into
     * app. Prefix B, package P and token T give "B/api/status?app=P&token=T".
     */
    public static String getStoreStatusUrl(String packageName, Context context) {
        String authToken = PreferencesManager.getInstance(context).getAuthToken();
        StringBuilder statusUrl = new StringBuilder(packageName)
                .append("/api/status")
                .append("?")
                .append("app=").append(context.getPackageName()).append("&")
                .append("token=").append(authToken);
        return statusUrl.toString();
    }

    /**
     * The phone number array is sent under contacts, next to the user info fields.
     */
    public static JSONObject getContactsParams(Context context, JSONArray phoneNumbers) {
        JSONObject jsonObject = getUserInfoParams(context);

        try {
            jsonObject.put("contacts", phoneNumbers);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public static JSONObject getGCMRegistrationParams(Context context, String token) {
        JSONObject jsonObject = getUserInfoParams(context);

        try {
            jsonObject.put("gcm", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public static JSONObject getValideSMSParams(Context context, String code) {
        JSONObject jsonObject = getUserInfoParams(context);

        try {
            jsonObject.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * The msisdn is read from preferences, not from the arguments. The fixed value 43753 is used
     * both as the prefix of the to address and as the bot field.
     */
    public static JSONObject getBotParams(final Context context, final String message, final int startModule) {
        PreferencesManager preferencesManager = PreferencesManager.getInstance(context);
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("to", "43753_api_" + preferencesManager.getUserMsisdn());
            jsonObject.put("msg", message);
            jsonObject.put("startModule", startModule);
            jsonObject.put("bot", 43753);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Always writes all three parameters, each starting with an ampersand, so the result can be
     * appended to an existing query. optString gives an empty string for a missing key, and
     * Uri.encode escapes each value: {"zodiac":"leo"} gives
     * "&username=&predictionDay=&zodiac=leo".
     */
    public static String getExtraBotQueries(JSONObject queryJson) {
        if (queryJson == null) {
            return "";
        }

        StringBuilder queryStringBuilder = new StringBuilder();
        try {
            String input1 = queryJson.optString("username");
            String input2 = queryJson.optString("predictionDay");
            String input3 = queryJson.optString("zodiac");

            queryStringBuilder.append("&username=").append(Uri.encode(input1));
            queryStringBuilder.append("&predictionDay=").append(Uri.encode(input2));
            queryStringBuilder.append("&zodiac=").append(Uri.encode(input3));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return queryStringBuilder.toString();
    }

}
