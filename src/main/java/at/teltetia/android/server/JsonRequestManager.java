/*
 * Builds and sends the app's HTTP calls to the messaging backend, a payments host and a few
 * outside services. Most create methods build a URL from SERVER_URL, API and a path, wrap it in a
 * Volley request (usually CustomJsonObjectRequest or BaseJsonRequest), give it a 30-second
 * single-attempt retry policy, and pass it to the application-wide queue through addRequestToQueue
 * with a tag. Results reach the caller through its listeners, and some methods also return the
 * request so the caller can keep hold of it. createFileUploadRequest is the exception: it streams
 * a file over HttpURLConnection on the calling thread and returns the uploaded URL. Methods that
 * build parameters pass the static Context last stored by getInstance.
 */
package at.teltetia.android.server;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import at.teltetia.android.application.AstroChatApplication;
import at.teltetia.android.application.PreferencesManager;
import at.teltetia.android.data.Message;
import at.teltetia.android.enums.RequestResponse;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonRequestManager {

    /**
     * Resolved per instance from the runtime class, so log lines read "JsonRequestManager";
     * addRequestToQueue logs each request under it.
     */
    private final String TAG = getClass().getSimpleName();
    private static final String API = "/api";
    private static final String ANONYMOUS_SUFFIX = "/anonymous";
    private static final String BOT_SUFFIX = "/astrobot";

    /**
     * Queue tag for requests that must outlive a cancel of the default tag, such as validation,
     * registration, matching and outgoing messages.
     */
    private final String DO_NOT_CANCEL = "DO_NOT_CANCEL_REQUEST";

    /**
     * Base of every backend endpoint below, and of the /auth endpoint; the payments, horoscope and
     * gender lookups use their own hosts.
     */
    public static final String SERVER_URL = RequestUtils.host("https://services.messenger.example");
    public static final String AUTHENTICATE_ENDPOINT = SERVER_URL+"/auth";
    public static final String MESSAGING_REQUEST_TAG = "MessagingRequest";
    public static final String INVITATION_REQUEST_TAG = "InvitationRequest";

    /**
     * Used with a backoff multiplier of 0.0f, so each request is sent once and its error listener
     * fires after TIMEOUT milliseconds without a second attempt.
     */
    public static final int MAX_RETRIES = 0;
    public static final int TIMEOUT = 30000; //30 sec

    /**
     * Lazily created shared instance; the constructor stays public, so separate instances can also
     * exist, but they share the static mContext.
     */
    private static JsonRequestManager mInstance;

    /**
     * Static, so every instance uses whichever Context was passed most recently to getInstance.
     */
    private static Context mContext;

    /**
     * Replaces mContext on every call, even when the instance already exists, so requests queued
     * afterwards build their parameters from this newest context.
     */
    public static JsonRequestManager getInstance(Context context) {
        mContext = context;
        if (mInstance == null) {
            mInstance = new JsonRequestManager();
        }

        return mInstance;
    }

    public JsonRequestManager() {

    }

    /**
     * Requests without an explicit tag are grouped under the application name tag, apart from
     * DO_NOT_CANCEL requests.
     */
    private void addRequestToQueue(Request<?> request) {
        // default tag
        addRequestToQueue(request, "AstroChatApplication");
    }

    /**
     * Logs the request's toString and hands the request and tag to the application's shared queue;
     * the queue dispatches it and later calls its listeners.
     */
    private void addRequestToQueue(Request<?> request, String tag) {
        Log.v(TAG, request.toString());
        AstroChatApplication.getInstance().addToRequestQueue(request, tag);
    }

    /**
     * The contact number is appended unencoded as the last path segment, so "123" gives SERVER_URL
     * + "/api/lastseen/123".
     */
    public CustomJsonObjectRequest createGetContactLastSeenRequest(
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener, String contactMsisdn) {

        String url = SERVER_URL + API + "/lastseen/" + contactMsisdn;

        CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(
                Request.Method.GET, url,
                null, listener,
                errorListener);


        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0f));
        addRequestToQueue(jsObjRequest);
        return jsObjRequest;
    }


    /**
     * GET with no body; the URL keeps its trailing slash ("/api/credits/").
     */
    public CustomJsonObjectRequest createCreditBalanceRequest(
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {

        String url = SERVER_URL + API + "/credits/";

        CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(
                Request.Method.GET, url,
                null, listener,
                errorListener);


        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0f));
        addRequestToQueue(jsObjRequest);
        return jsObjRequest;
    }

    /**
     * The caller supplies the whole JSON body, and the request is returned after being queued
     * under DO_NOT_CANCEL.
     */
    public CustomJsonObjectRequest createMatchUsersRequest(
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener,
            JSONObject params) {

        String url = SERVER_URL + API + "/match";

        CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(
                Request.Method.POST, url,
                params, listener,
                errorListener);

        // setting tag to prevent from instant cancellation
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0f));
        addRequestToQueue(jsObjRequest, DO_NOT_CANCEL);
        return jsObjRequest;
    }

    /**
     * Lives outside the /api prefix; the body comes from RequestUtils.getUserInfoParams using the
     * stored context, and nothing is returned to the caller.
     */
    public void createGetValidationSmsRequest(
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        String url = SERVER_URL + "/validate/sms";
        CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(
                Request.Method.POST, url,
                RequestUtils.getUserInfoParams(mContext), listener,
                errorListener);

        // setting tag to prevent from instant cancellation
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0f));
        addRequestToQueue(jsObjRequest, DO_NOT_CANCEL);

    }

    /**
     * Sends the push registration id inside params built by RequestUtils.getGCMRegistrationParams.
     */
    public void createGcmRegistrationRequest(
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener, String regId) {
        String url = SERVER_URL + API + "/register/gcm";
        CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(
                Request.Method.POST, url,
                RequestUtils.getGCMRegistrationParams(mContext, regId), listener,
                errorListener);

        // setting tag to prevent from instant cancellation
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0f));
        addRequestToQueue(jsObjRequest, DO_NOT_CANCEL);
    }

    public CustomJsonObjectRequest createGetCallRatesRequest(
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {

        String url = SERVER_URL + API + "/callrates";

        CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(
                Request.Method.GET, url,
                null, listener,
                errorListener);

        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0f));
        addRequestToQueue(jsObjRequest);
        return jsObjRequest;
    }

    /**
     * Caching is switched off, so Volley's response cache is never used to answer this referral
     * POST.
     */
    public CustomJsonObjectRequest createMultilevelPostDataRequest(
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener, String deviceId) {

        String url = SERVER_URL + API + "/referrals";

        CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(
                Request.Method.POST, url,
                RequestUtils.getInvitationReferrerParams(mContext, deviceId)
                , listener,
                errorListener);
        jsObjRequest.setShouldCache(false);
        // setting tag to prevent from instant cancellation
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0f));
        addRequestToQueue(jsObjRequest, DO_NOT_CANCEL);
        return jsObjRequest;
    }

    /**
     * Shares its URL with createGetPreferencesRequest; only the method and the caller-given body
     * differ.
     */
    public CustomJsonObjectRequest createPostPreferencesRequest(
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener, JSONObject params) {

        String url = SERVER_URL + API + "/preferences";

        CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(
                Request.Method.POST, url,
                params, listener,
                errorListener);

        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0f));
        addRequestToQueue(jsObjRequest);
        return jsObjRequest;
    }

    public CustomJsonObjectRequest createGetPreferencesRequest(
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {

        String url = SERVER_URL + API + "/preferences";

        CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(
                Request.Method.GET, url,
                null, listener,
                errorListener);

        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0f));
        addRequestToQueue(jsObjRequest);
        return jsObjRequest;
    }

    /**
     * A GET that still passes a parameter object built from startDate; caching is off so each
     * history fetch reaches the server.
     */
    public void createGetTransactionHistoryRequest(
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener, String startDate) {

        String url = SERVER_URL + API + "/history";

        CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(
                Request.Method.GET, url,
                RequestUtils.getHistoryParams(startDate), listener,
                errorListener);
        jsObjRequest.setShouldCache(false);
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0f));
        addRequestToQueue(jsObjRequest);
    }

    /**
     * Caching is off and the default tag applies, so a cancel of that tag also drops pending
     * typing updates.
     */
    public void createTypingStatusRequest(
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener,
            String recipientMsisdn,
            String status) {

        String url = SERVER_URL + API + "/typing";

        CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(
                Request.Method.POST, url,
                RequestUtils.getTypingStatusParams(recipientMsisdn, status),
                listener,
                errorListener);
        jsObjRequest.setShouldCache(false);
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0f));
        addRequestToQueue(jsObjRequest);
    }

    /**
     * publisherId must be non-null, because isEmpty is called on it. Example: sid "a" with
     * publisherId "p" gives "/api/cpa?sid=a:publisher_id=p", while an empty publisherId gives
     * "/api/cpa?sid=a".
     */
    public void createCpaRequest(
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener,
            String sid, String publisherId) {
        String url;
        if (publisherId.isEmpty()) {
            url = SERVER_URL + API + "/cpa?sid=" + sid;
        } else {
            url = SERVER_URL + API + "/cpa?sid=" + sid + ":publisher_id=" + publisherId;
        }

        CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(
                Request.Method.GET, url,
                null,
                listener,
                errorListener);
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0f));
        addRequestToQueue(jsObjRequest);
    }

    /**
     * Body from RequestUtils.getContactsParams wrapping the given phone array; caching is enabled
     * for this POST.
     */
    public void createPostContactsRequest(
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener,
            JSONArray contactsPhones) {

        String url = SERVER_URL + API + "/contacts";

        CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(
                Request.Method.POST, url,
                RequestUtils.getContactsParams(mContext, contactsPhones), listener,
                errorListener);
        jsObjRequest.setShouldCache(true);
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0f));
        addRequestToQueue(jsObjRequest);
    }

    /**
     * The caller's logTag becomes the queue tag in place of the default, and the country code is
     * appended as a path segment ("/api/callrate/43" for "43").
     */
    public void createGetRateRequest(
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener,
            String countryCode, String logTag) {

        String url = SERVER_URL + API + "/callrate" + "/" + countryCode;

        CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(
                Request.Method.GET, url,
                RequestUtils.getUserInfoParams(mContext), listener,
                errorListener);
        jsObjRequest.setShouldCache(true);
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0f));
        addRequestToQueue(jsObjRequest, logTag);
    }

    /**
     * The JSON body is null; the local file path goes to PostImageRequest, and logTag is both
     * logged and used as the queue tag.
     */
    public void createPostImageRequest(
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener,
            String localPathUri,
            String logTag) {

        String url = SERVER_URL + API + "/uploads";

        PostImageRequest jsObjRequest = new PostImageRequest(
                Request.Method.POST, url,
                null, listener,
                errorListener, localPathUri);

        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0f));
        Log.d("REQUEST: ", "" + logTag);
        addRequestToQueue(jsObjRequest, logTag);
    }


    /**
     * Authentication attempts are capped by the application object; once the cap is reached the
     * method returns without queueing anything and without calling either listener.
     */
    public void createAuthenticationRequest(Response.Listener<JSONObject> listener,
                                            Response.ErrorListener errorListener) {

        AstroChatApplication app = AstroChatApplication.getInstance();
        if (app.maxAuthRequestsExceeded()) {
            return;
        }

        String url = AUTHENTICATE_ENDPOINT;

        BaseJsonRequest jsObjRequest = new BaseJsonRequest(
                Request.Method.POST, url,
                RequestUtils.getUserInfoParams(mContext), listener, errorListener);

        // The counter is raised before queueing, so each attempt counts toward the cap whether it
        // later succeeds or fails.
        app.incrementAuthRequestCount();
        jsObjRequest.setShouldCache(false);
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0f));
        addRequestToQueue(jsObjRequest);


    }


    /**
     * Posts the SMS token through RequestUtils.getValideSMSParams to the non-/api validation path.
     */
    public void createValidateBySmsRequest(Response.Listener<JSONObject> listener,
                                           Response.ErrorListener errorListener,
                                           String token) {

        String url = SERVER_URL + "/validate/by/sms";

        BaseJsonRequest jsObjRequest = new BaseJsonRequest(
                Request.Method.POST, url,
                RequestUtils.getValideSMSParams(mContext, token), listener,
                errorListener);
        // setting tag to prevent from instant cancellation
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0f));
        addRequestToQueue(jsObjRequest, DO_NOT_CANCEL);
    }

    /**
     * Only the first recipient number is used in the path. Example: tag MESSAGING_REQUEST_TAG,
     * first recipient "123" and an anonymous SMS give "/api/messages/123/anonymous". Any other tag
     * leaves url empty before the suffix, and a null tag throws in the switch.
     */
    public MessagingRequest createMessagingRequest(Response.Listener<String> listener,
                                                   Response.ErrorListener errorListener, Message message, String tag) {

        String url = "";
        switch (tag) {
            case MESSAGING_REQUEST_TAG:
                url = SERVER_URL + API + "/messages/" + message.recipientMsisdn.get(0);
                break;
            case INVITATION_REQUEST_TAG:
                url = SERVER_URL + API + "/messages/invitation/" + message.recipientMsisdn.get(0);
                break;

        }
        if (message.isSmsAnonymous()) {
            url += ANONYMOUS_SUFFIX;
        }

        // The raw message text is the body; MessagingRequest encodes it as UTF-8 and adds the
        // bearer token.
        MessagingRequest jsObjRequest = new MessagingRequest(
                Request.Method.POST, url,
                listener, errorListener, message.text);

        // setting tag to prevent from instant cancellation
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0f));
        addRequestToQueue(jsObjRequest, DO_NOT_CANCEL);
        return jsObjRequest;
    }

    /**
     * Uses the payments host, and the package name of the passed context becomes the app query
     * value: a package named a.b gives "...googleplay?app=a.b".
     */
    public BillingPurchaseRequest createInAppBillingPurchaseRequest(Response.Listener<JSONObject> listener,
                                                                    Response.ErrorListener errorListener,
                                                                    String orderId,
                                                                    String orderToken, Context context) {

        String url = RequestUtils.host("https://store.payments.example") + "/api/pay/googleplay?app=" + context.getPackageName();

        BillingPurchaseRequest jsObjRequest = new BillingPurchaseRequest(
                url,
                orderId, orderToken, listener, errorListener);

        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0f));
        addRequestToQueue(jsObjRequest);
        return jsObjRequest;
    }

    /**
     * The full URL comes from RequestUtils.getStoreStatusUrl given the payments host and context;
     * caching is off.
     */
    public void createGetStoreStatusRequest(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener,
                                            Context context) {
        String url = RequestUtils.getStoreStatusUrl(RequestUtils.host("https://store.payments.example"), context);
        BaseJsonRequest jsObjRequest = new BaseJsonRequest(Request.Method.GET, url, null, listener, errorListener);
        jsObjRequest.setShouldCache(false);
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0f));
        addRequestToQueue(jsObjRequest);
    }

    /**
     * Uploads the message's local file and returns the url from the response, or ERROR
     *
     * @param message
     */
    public String createFileUploadRequest(Message message) {

        // Used directly as a file path; if the file is missing, the FileInputStream constructor
        // throws and the outer catch returns ERROR.
        String filepath = message.localPathUri;
        int bytesRead, bytesAvailable, bufferSize;
        InputStream is = null;
        byte[] buffer;
        // Starts as ERROR and changes only after a 200 response whose JSON has a "url" string.
        String response = RequestResponse.ERROR.name();
        String urlString;
        String contentType = "";
        FileInputStream fileInputStream = null;
        DataOutputStream outputStream = null;
        Log.e("Image filename", filepath);

        try {
            boolean isVoice = message.isVoice();

            boolean isAudio = message.isAudio();

            boolean isPdf = message.isPDF();
            File file = new File(filepath);
            fileInputStream = new FileInputStream(file);

            HttpURLConnection conn;
            // The first matching flag wins: voice, then audio, then PDF. Any other message leaves
            // urlString empty, and new URL("") throws, so the outer catch returns ERROR.
            if (isVoice) {
                contentType = "audio/x-3gpp";
                urlString = SERVER_URL + API + "/voice-messages";
            } else if (isAudio) {
                contentType = "audio/x-mpeg-3";
                urlString = SERVER_URL + API + "/voice-messages";
            } else if (isPdf) {
                contentType = "application/x-pdf";
                urlString = SERVER_URL + API + "/send-file";
            } else {
                urlString = "";
            }
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            PreferencesManager prefsManager = PreferencesManager.getInstance(mContext);

            String token = prefsManager.getAuthToken();

            // The User-Agent is the system http.agent, a space, the app label, "/" and the
            // versionCode. If the package lookup fails, the versionCode is left out and the value
            // ends with "/". Without a context, no User-Agent is set.
            Context context = AstroChatApplication.getInstance().getContext();
            if (context != null) {
                StringBuilder builder = new StringBuilder();
                builder.append(System.getProperty("http.agent"));
                builder.append(" ");
                builder.append(context.getApplicationInfo().loadLabel(context.getPackageManager()));
                builder.append("/");
                try {
                    builder.append(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                String userAgent = builder.toString();
                conn.setRequestProperty("User-Agent", userAgent);
            }

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Authorization", "Bearer " + token);
            // Prefers the device language with English as a fallback, for example "de, en;q=0.7".
            conn.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage() + ", en;q=0.7");
            conn.setRequestProperty("Content-Type", contentType);
            conn.setRequestProperty("Connection", "Keep-Alive");

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // Chunked streaming sends the body in 1024-byte chunks, so the connection never has to
            // buffer the whole file to compute a Content-Length.
            conn.setChunkedStreamingMode(1024);

            outputStream = new DataOutputStream(conn.getOutputStream());
            // available() sizes both the buffer and each read. Example: a 2500-byte file is read
            // as 1024, 1024 and 452 bytes; then available() is 0, the zero-length read returns 0
            // and the loop ends. An empty file gives a zero-size buffer and writes nothing.
            bytesAvailable = fileInputStream.available();
            bufferSize = Math.min(bytesAvailable, 1024);
            buffer = new byte[bufferSize];
            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            Log.e("Image length", bytesAvailable + "");
            while (bytesRead > 0) {
                try {
                    outputStream.write(buffer, 0, bytesRead);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    // Returning here still runs the outer finally, which closes both streams.
                    return RequestResponse.ERROR.name();
                }
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, 1024);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }
            outputStream.flush();
            outputStream.close();

            // Reading the response code sends the request and waits for the reply; any status
            // other than 200 leaves response as ERROR.
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {

                try {
                    is = conn.getInputStream();
                    StringBuilder sb = new StringBuilder();
                    // Reads one byte at a time and appends each byte as a char before the text is
                    // parsed as JSON.
                    for (int ch; (ch = is.read()) != -1; ) {
                        sb.append((char) ch);
                    }
                    JSONObject jObject = new JSONObject(sb.toString());
                    response = jObject.getString("url");

                } catch (IOException | JSONException e) {
                    response = RequestResponse.ERROR.name();
                    e.printStackTrace();
                } finally {
                    if (is != null) {
                        is.close();
                    }

                }
            }
            // Closes the input on the success path; the finally below closes it again quietly,
            // which is harmless.
            fileInputStream.close();
            return response;

        } catch (Exception ex) {
            // Any other failure in the upload, including malformed URLs and connection errors,
            // ends as the ERROR name.
            response = RequestResponse.ERROR.name();
            ex.printStackTrace();
        } finally {
            IOUtils.closeQuietly(outputStream);
            IOUtils.closeQuietly(fileInputStream);
        }

        return response;

    }

    /**
     * Both arguments must be non-null. If either is empty the method returns without a request or
     * a callback; otherwise it GETs from the horoscope host with caching off.
     */
    public void createGetPrediction(
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener,
            String sign,
            String forecastType) {

        if (sign.isEmpty() || forecastType.isEmpty()) {
            return;
        }

        String url = RequestUtils.host("http://horoscope.example") + "/theastrologer/api/horoscope/" + sign + "/" + forecastType;

        BaseJsonRequest jsObjRequest = new BaseJsonRequest(
                Request.Method.GET, url,
                null, listener,
                errorListener);

        jsObjRequest.setShouldCache(false);
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0f));
        addRequestToQueue(jsObjRequest);

    }

    /*Chat bot API requests*/
    public void createGetBotRequest(
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener,
            String msg) {

        // If building the URL throws, url stays empty and the request is still created and queued
        // with it.
        String url = "";
        StringBuilder builder = new StringBuilder();
        try {
            builder.append(SERVER_URL);
            builder.append(API);
            builder.append(BOT_SUFFIX);
            builder.append("?msg=");
            // URLEncoder form-encodes the text, so "hi there" becomes "msg=hi+there"; the stored
            // user number follows as the session value, unencoded.
            builder.append(URLEncoder.encode(msg, "UTF-8"));
            builder.append("&session=");
            builder.append(PreferencesManager.getInstance(mContext).getUserMsisdn());

            url = builder.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(
                Request.Method.GET, url,
                null, listener,
                errorListener);

        jsObjRequest.setShouldCache(true);
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0f));
        addRequestToQueue(jsObjRequest);

    }

    /**
     * Same bot path as the GET variant, but the message and the isVoice flag travel in the POST
     * body built by RequestUtils.getBotParams.
     */
    public void createPostBotRequest(
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener,
            String msg, int isVoice) {

        String url = "";
        StringBuilder builder = new StringBuilder();
        try {
            builder.append(SERVER_URL);
            builder.append(API);
            builder.append(BOT_SUFFIX);
            url = builder.toString();


        } catch (Exception e) {
            e.printStackTrace();
        }



        CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(
                Request.Method.POST,
                url,
                RequestUtils.getBotParams(mContext, msg, isVoice),
                listener,
                errorListener);


        jsObjRequest.setShouldCache(true);
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0f));
        addRequestToQueue(jsObjRequest);
    }

    /**
     * Name and country are URL-encoded into the query. A plain Volley JsonObjectRequest is used
     * here, with an empty JSON object as the body, so no CustomJsonObjectRequest handling is
     * involved.
     */
    public void createGenderAPIRequest(
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener,
            String name,
            String country) {

        String url = "";
        try {
            url = RequestUtils.host("https://gender-api.com") + "/get?name="+URLEncoder.encode(name, "UTF-8")+"&country="+URLEncoder.encode(country, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url,
                new JSONObject(), listener, errorListener);



        jsObjRequest.setShouldCache(true);
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0f));
        addRequestToQueue(jsObjRequest);

    }

}
