/*
 * Bound service that runs the app's server calls and reports their results to the rest of the app.
 * Each public method hands a request to JsonRequestManager together with a success listener and an
 * error listener, both built by factory methods below. Those listeners parse the JSON, store
 * results in PreferencesManager or the application instance, and publish them as EventBus events
 * or, for bot replies, a broadcast. onBind fills the context and manager fields that every request
 * method and several listeners use, so a client must bind before calling anything. Sinch
 * flash-call verification and a quota-limited chat bot dialogue, where some replies trigger
 * further bot requests, run through the same service.
 */
package at.teltetia.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import at.teltetia.android.R;
import at.teltetia.android.application.AstroChatApplication;
import at.teltetia.android.application.ChatBotManager;
import at.teltetia.android.application.PreferencesManager;
import at.teltetia.android.data.Message;
import at.teltetia.android.data.Product;
import at.teltetia.android.data.Transaction;
import at.teltetia.android.event.GenderApiEvent;
import at.teltetia.android.event.StatusUpdatedEvent;
import at.teltetia.android.event.StoreUpdateEvent;
import at.teltetia.android.event.TransactionHistoryEvent;
import at.teltetia.android.event.UserLastSeenEvent;
import at.teltetia.android.registration.event.UserVerificationEvent;
import at.teltetia.android.server.JsonRequestManager;
import at.teltetia.android.util.DateTimeUtils;
import at.teltetia.android.util.JsonParser;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sinch.verification.CodeInterceptionException;
import com.sinch.verification.Config;
import com.sinch.verification.IncorrectCodeException;
import com.sinch.verification.InitiationResult;
import com.sinch.verification.InvalidInputException;
import com.sinch.verification.ServiceErrorException;
import com.sinch.verification.SinchVerification;
import com.sinch.verification.Verification;
import com.sinch.verification.VerificationListener;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service to handle user verification request, update store, handle bot queries etc.
 */
public class RequestHandlingService extends Service {

    /**
     * Returned from onBind; a client casts it and calls getService() to reach this instance
     * directly, which works only within the same process.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * Stays null until onBind runs; the store status request and the GCM success listener both
     * read it.
     */
    private Context mContext;
    private JsonRequestManager mJsonRequestManager;
    /**
     * Every result event goes to the default bus, so subscribers must register there to receive
     * anything.
     */
    private EventBus mEventBus = EventBus.getDefault();
    /**
     * These fields hold the last event of each kind, replaced by the matching send method before
     * posting; the flash call listener declares locals of the same name, so its events never reach
     * this field.
     */
    private UserVerificationEvent mUserVerificationEvent = null;
    private TransactionHistoryEvent mTrasactionHistoryEvent = null;
    private UserLastSeenEvent mUserLastSeenEvent = null;
    private StoreUpdateEvent mStoreEvent = null;
    private GenderApiEvent mGenderEvent = null;
    private PreferencesManager mPreferencesManager;
    private ChatBotManager mChatBotManager;

    /**
     * Android creates the service itself; setup happens in onBind, not here.
     */
    public RequestHandlingService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Adds nothing to a started service; the superclass default restart mode is returned
        // unchanged.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The manager fields are filled here rather than in onCreate, so a request method called
        // before the first bind would hit null fields.
        mContext = getApplicationContext();
        mPreferencesManager = PreferencesManager.getInstance(mContext);
        mJsonRequestManager = JsonRequestManager.getInstance(mContext);
        mChatBotManager = ChatBotManager.getInstance();
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Asks the application to cancel its pending requests under the tag
        // "AstroChatApplication", so queued calls for that tag are dropped when the service goes
        // away.
        AstroChatApplication.getInstance().cancelPendingRequests("AstroChatApplication");
    }

    /**
     * Builds a Sinch config and starts a flash call to the stored number, e.g. "00431234" becomes
     * "+431234" because the first "00" is replaced. The stored MSISDN and device id come from
     * preferences, so onBind must have run.
     */
    public void initFlashCallVerification() {
        // Construct a config object with the Sinch application key.
        Config config = SinchVerification.config().applicationKey("YOUR_SINCH_APPLICATION_KEY")
                .context(getApplicationContext()).build();
        // Start a flash call verification for the stored number, with "00" replaced by "+".
        Verification verification =
                SinchVerification.createFlashCallVerification(config, mPreferencesManager.getUserMsisdn().replaceFirst("00", "+"), mPreferencesManager.getUserDeviceId(), mVerificationListener);
        // Returns at once; the outcome arrives only through mVerificationListener.
        verification.initiate();
    }

    /**
     * Maps Sinch callbacks to UserVerificationEvent statuses "FlashCallPending",
     * "FlashCallSuccess" and "FlashCallFailure". Both failure callbacks post the same status and
     * the exception type is not passed on, so subscribers cannot tell an initiation failure from a
     * failed verification.
     */
    private VerificationListener mVerificationListener = new VerificationListener() {
        @Override
        public void onInitiated(InitiationResult result) {
            // The call was requested; subscribers should wait for a later success or failure
            // event.
            UserVerificationEvent mUserVerificationEvent = new UserVerificationEvent("FlashCallPending");
            mEventBus.post(mUserVerificationEvent);
        }

        @Override
        public void onInitiationFailed(Exception e) {
            // Posted before the exception is inspected, so every initiation failure produces this
            // event whatever its type.
            UserVerificationEvent mUserVerificationEvent = new UserVerificationEvent("FlashCallFailure");
            mEventBus.post(mUserVerificationEvent);
            if (e instanceof InvalidInputException) {
                // Incorrect number provided
            } else if (e instanceof ServiceErrorException) {
                // Sinch service error
            }
        }

        @Override
        public void onVerified() {
            UserVerificationEvent mUserVerificationEvent = new UserVerificationEvent("FlashCallSuccess");
            mEventBus.post(mUserVerificationEvent);
        }

        @Override
        public void onVerificationFailed(Exception e) {
            // Same status as an initiation failure; the type checks below take no action.
            UserVerificationEvent mUserVerificationEvent = new UserVerificationEvent("FlashCallFailure");
            mEventBus.post(mUserVerificationEvent);
            if (e instanceof InvalidInputException) {
                // Incorrect number provided
            } else if (e instanceof CodeInterceptionException) {
                // Intercepting the verification code automatically failed.
            } else if (e instanceof IncorrectCodeException) {
                // Incorrect verification code provided
            } else if (e instanceof ServiceErrorException) {
                // Sinch service error
            }
        }

    };

    /**
     * Sends the multilevel post data request with the stored install referrer.
     */
    public void createMultilevelPostDataRequest() {
        mJsonRequestManager.createMultilevelPostDataRequest(createMultilevelPostSuccessListener(), createMultilevelPostErrorListener(), mPreferencesManager.getInstallReferrer());
    }

    /**
     * Sends the CPA request with the stored CPA referrer and publisher id.
     */
    public void createCpaRequest() {
        mJsonRequestManager.createCpaRequest(createCpaRequestSuccessListener(), createCpaRequestErrorListener(), mPreferencesManager.getCpaReferrer(), mPreferencesManager.getPublisherId());
    }

    /**
     * Asks the server to send the validation SMS. Only an HTTP 403 is surfaced, as a toast saying
     * the registration limit is reached.
     */
    public void getSms() {
        mJsonRequestManager.createGetValidationSmsRequest(createGetSmsSuccessListener(), createGetSmsErrorListener());
    }

    /**
     * Sends the code the user typed. Success stores any returned token and posts "SmsSuccess"; any
     * error posts "SmsFailure".
     */
    public void validateBySMS(String code) {
        mJsonRequestManager.createValidateBySmsRequest(createValidateBySmsSuccessListener(), createValidateBySmsErrorListener(), code);
    }

    /**
     * A reply with a token marks the user registered and posts "UserAlreadyRegistered"; a 401
     * posts "StartUserRegistration" instead.
     */
    public void createAuthenticationRequest() {
        mJsonRequestManager.createAuthenticationRequest(createAuthSuccessListener(), createAuthErrorListener());
    }

    public void getStoreStatus() {
        // Passes mContext, so this only works after onBind.
        mJsonRequestManager.createGetStoreStatusRequest(createStoreStatusSuccessListener(), createStoreStatusErrorListener(), mContext);
    }

    /**
     * sinceDate is forwarded unchanged. Success posts a TransactionHistoryEvent, while an error
     * only logs, so subscribers get no event in that case.
     */
    public void getTransactionHistory(String sinceDate) {
        mJsonRequestManager.createGetTransactionHistoryRequest(createTransactionHistorySuccessListener(), createTransactionHistoryErrorListener(), sinceDate);
    }

    /**
     * After a successful send the success listener asks for the credit balance, so the shown
     * credits update after each message.
     */
    public void createMessagingRequest(Message message, String contactId) {
        mJsonRequestManager.createMessagingRequest(createMessagingRequestSuccessListener(), createMessagingRequestErrorListener(), message, contactId);
    }

    /**
     * Success saves the credits in preferences and posts them as a StatusUpdatedEvent.
     */
    public void createBalanceRequest() {
        mJsonRequestManager.createCreditBalanceRequest(createGetCreditBalanceRequestSuccessListener(), createGetCreditBalanceRequestErrorListener());
    }

    /**
     * A UserLastSeenEvent is posted only when the reply has a "timestamp" key.
     */
    public void createLastSeenRequest(String contactId) {
        mJsonRequestManager.createGetContactLastSeenRequest(createGetContactLastSeenRequestSuccessListener(), createGetContactLastSeenRequestErrorListener(), contactId);
    }

    /**
     * Success clears the GCM registration pending flag; an error leaves it as it was.
     */
    public void createGCMRequest(String regId) {
        mJsonRequestManager.createGcmRegistrationRequest(createGcmRegistrationRequestSuccessListener(), createGcmRegistrationRequestErrorListener(), regId);
    }

    /**
     * Requests share one counter in ChatBotManager. Example: at 14 the count is written as 15 and
     * the request goes out; the next call sees 15 and only gets the quota message. Follow-up
     * requests triggered by bot replies pass through here and count too.
     */
    public void createGetBotRequest(String query) {
        int totalRequests = mChatBotManager.getBotTotalRequests();
        // quota of bot requests reached
        if (totalRequests == 15) {
            mChatBotManager.createQuotaMsg();
            Log.d("bot says", "createQuotaMsg");
        } else {
            mChatBotManager.setBotTotalRequests(++totalRequests);
            // Only GET bot requests record the last contact time.
            mChatBotManager.setBotLastContact(System.currentTimeMillis());

            Log.d("bot says", "get request msg" + query);

            mJsonRequestManager.createGetBotRequest(createGetBotSuccessListener(), createGetBotErrorListener(), query);
        }
    }

    /**
     * Uses the same counter and limit as GET requests. A successful post chains a GET request, so
     * one post normally uses two units.
     */
    public void createPostBotRequest(String message, int msgId) {
        int totalRequests = mChatBotManager.getBotTotalRequests();
        // quota of bot requests reached
        if (totalRequests == 15) {
            mChatBotManager.createQuotaMsg();
        } else {
            mChatBotManager.setBotTotalRequests(++totalRequests);
            mJsonRequestManager.createPostBotRequest(createPostBotSuccessListener(), createPostBotErrorListener(), message, msgId);
        }
    }

    /**
     * Either listener ends in createMessageFromGenderAPI. Failures pass an empty event ("", "",
     * 0), so the bot always gets something to answer with.
     */
    public void createGetGenderRequest(String name, String countryCode) {
        mJsonRequestManager.createGenderAPIRequest(createGetGenderSuccessListener(), createGetGenderErrorListener(), name, countryCode);
    }

    /**
     * Wraps the balance in a StatusUpdatedEvent for subscribers that show credits.
     */
    private void sendCreditsEvent(int credits) {
        StatusUpdatedEvent mStatusUpdatedEvent = new StatusUpdatedEvent();
        mStatusUpdatedEvent.setCredits(credits);
        mEventBus.post(mStatusUpdatedEvent);
    }

    private void sendStartRegistrationFlowEvent() {
        mUserVerificationEvent = new UserVerificationEvent("StartUserRegistration");
        mEventBus.post(mUserVerificationEvent);
    }

    private void sendUserAlreadyRegisteredEvent() {
        mUserVerificationEvent = new UserVerificationEvent("UserAlreadyRegistered");
        mEventBus.post(mUserVerificationEvent);
    }

    private void sendSmsFailEvent() {
        // The flag is written before posting, so a subscriber that reads it while handling the
        // event sees the new value.
        mPreferencesManager.setRegistrationSmsFailed(true);
        mUserVerificationEvent = new UserVerificationEvent("SmsFailure");
        mEventBus.post(mUserVerificationEvent);
    }

    private void sendSmsSuccessEvent() {
        // Clears any failure recorded by an earlier attempt.
        mPreferencesManager.setRegistrationSmsFailed(false);
        mUserVerificationEvent = new UserVerificationEvent("SmsSuccess");
        mEventBus.post(mUserVerificationEvent);
    }

    private void sendTransactionHistoryEvent(ArrayList<Transaction> transactionList) {
        mTrasactionHistoryEvent = new TransactionHistoryEvent();
        mTrasactionHistoryEvent.setTransactionList(transactionList);
        mEventBus.post(mTrasactionHistoryEvent);
    }

    private void sendLastSeenEvent(String timestamp) {
        mUserLastSeenEvent = new UserLastSeenEvent();
        mUserLastSeenEvent.setmTimestamp(timestamp);
        mEventBus.post(mUserLastSeenEvent);
    }

    private void sendStoreUpdateEvent(ArrayList<Product> list) {
        mStoreEvent = new StoreUpdateEvent();
        mStoreEvent.setmProductList(list);
        mEventBus.post(mStoreEvent);
    }

    /**
     * Hands out the service object itself rather than an IPC interface.
     */
    public class LocalBinder extends Binder {
        public RequestHandlingService getService() {
            return RequestHandlingService.this;
        }
    }

    private Response.Listener<JSONObject> createAuthSuccessListener() {
        return response -> {
            // A reply without "token" is ignored and no event is posted. If reading the token
            // throws, the registered flag and the event are both skipped.
            if (response.has("token")) {
                try {
                    mPreferencesManager.setAuthToken(response.getString("token"));
                    mPreferencesManager.setUserRegistered(true);
                    // notify user registered event
                    sendUserAlreadyRegisteredEvent();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener createAuthErrorListener() {
        return error -> {
            // When the server answered, only 401 starts registration; other statuses are ignored.
            if (error.networkResponse != null) {
                switch (error.networkResponse.statusCode) {
                    case 401:
                        sendStartRegistrationFlowEvent();
                        break;
                    default:
                        break;
                }

            } else if (error.getMessage() != null && error.getMessage().equalsIgnoreCase("java.io.IOException: No authentication challenges found")) {
                sendStartRegistrationFlowEvent();

            }
        };
    }

    private Response.Listener<JSONObject> createGetSmsSuccessListener() {
        return response -> {
        };
    }

    private Response.ErrorListener createGetSmsErrorListener() {
        return error -> {
            if (error.networkResponse != null) {
                switch (error.networkResponse.statusCode) {
                    case 403:
                        // Uses the application context, since the listener has no activity.
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_registration_limit_reached), Toast.LENGTH_LONG).show();
                        break;
                    default:
                        break;
                }

            }
        };
    }

    private Response.Listener<JSONObject> createValidateBySmsSuccessListener() {
        return response -> {
            // Unlike authentication, the success event below is posted even when no token came
            // back.
            if (response.has("token")) {
                try {
                    mPreferencesManager.setAuthToken(response.getString("token"));
                    mPreferencesManager.setUserRegistered(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            sendSmsSuccessEvent();
        };
    }

    private Response.ErrorListener createValidateBySmsErrorListener() {
        return error -> {
            if (error.networkResponse != null) {
                switch (error.networkResponse.statusCode) {
                    default:
                        break;
                }

            }
            // Every error, whatever its status, counts as a failed SMS validation.
            sendSmsFailEvent();
        };
    }

    private Response.Listener<JSONObject> createMultilevelPostSuccessListener() {
        return response -> {
        };
    }

    private Response.ErrorListener createMultilevelPostErrorListener() {
        return error -> {
            if (error.networkResponse != null) {
                switch (error.networkResponse.statusCode) {
                    default:
                        break;
                }

            }
        };
    }

    private Response.Listener<JSONObject> createCpaRequestSuccessListener() {
        return response -> {
        };
    }

    private Response.ErrorListener createCpaRequestErrorListener() {
        return error -> {

        };
    }

    /**
     * Builds the list from the "events" array. An entry missing "type", "date" or "credits" throws
     * and is skipped while the loop continues. If "events" itself is missing, an empty list is
     * still posted.
     */
    private Response.Listener<JSONObject> createTransactionHistorySuccessListener() {
        return response -> {
            Log.d("TransactionHistorySuc", response.toString());
            Transaction tempTransaction;
            ArrayList<Transaction> transactions = new ArrayList<Transaction>();
            try {
                JSONArray array = response.getJSONArray("events");
                for (int i = 0; i < array.length(); i++) {
                    tempTransaction = new Transaction();
                    JSONObject obj = array.getJSONObject(i);
                    try {
                        tempTransaction.mTransactionType = obj.getString("type");
                        tempTransaction.mTransactionDate = obj.getString("date");
                        tempTransaction.mTransactionCredits = obj.getInt("credits");

                        // in case type is not something we know, handle it as generic
                        if (!Transaction.isTransactionKnownType(tempTransaction.mTransactionType)) {
                            if (obj.has("label") && obj.has("multiplier")) {
                                String ttl = obj.getString("label");
                                int m = obj.getInt("multiplier");
                                tempTransaction = new Transaction("generic", tempTransaction.mTransactionDate, ttl, m, tempTransaction.mTransactionCredits);
                            }
                        }

                        transactions.add(tempTransaction);

                        // Payments stay only if "status" equals "success" ignoring case. optString
                        // gives "" for a missing key, so {"type":"payment"} with no status is
                        // removed, as is one with "pending".
                        if (tempTransaction.mTransactionType.equalsIgnoreCase("payment")) {
                            if (!obj.optString("status").equalsIgnoreCase("success"))
                                transactions.remove(tempTransaction);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //notify
            sendTransactionHistoryEvent(transactions);
        };
    }

    private Response.ErrorListener createTransactionHistoryErrorListener() {
        return error -> {
            Log.d("TransactionHistoryError", "---");
        };
    }

    /**
     * Products come only from payment_methods.googleplay.products. Any JSON error inside the loop
     * drops the whole list, and an empty list is neither saved nor posted, so the last saved
     * products stay in place.
     */
    private Response.Listener<JSONObject> createStoreStatusSuccessListener() {
        return response -> {
            Log.d("StoreStatusSuc", response.toString());
            JSONObject paymentMethods = null;
            try {
                paymentMethods = response.getJSONObject("payment_methods");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if ((paymentMethods != null) && paymentMethods.has("googleplay")) {
                ArrayList<Product> productList = new ArrayList<Product>();
                JSONObject googlePlayProducts = null;
                try {
                    googlePlayProducts = paymentMethods.getJSONObject("googleplay");
                    JSONArray array = googlePlayProducts.getJSONArray("products");

                    for (int i = 0; i < array.length(); i++) {
                        productList.add(JsonParser.jsonToProduct(array.getJSONObject(i)));
                    }
                    // save to app instance
                    if (productList.size() > 0) {
                        AstroChatApplication.getInstance().setProducts(productList);
                        //notify
                        sendStoreUpdateEvent(productList);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // other payments
            if (response.has("path")) {
                try {
                    String path = response.getString("path");
                    AstroChatApplication.getInstance().setOtherPaymentsPath(path);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };
    }

    private Response.ErrorListener createStoreStatusErrorListener() {
        return error -> {
            Log.d("TransactionHistoryError", "---");
        };
    }

    private Response.Listener<String> createMessagingRequestSuccessListener() {
        return response -> {
            // Refreshes credits after a sent message, since sending may change the balance.
            createBalanceRequest();

        };
    }

    private Response.ErrorListener createMessagingRequestErrorListener() {
        return error -> {
            System.out.println(error.toString());
        };
    }

    private Response.Listener<JSONObject> createGetCreditBalanceRequestSuccessListener() {
        return response -> {
            try {
                // If "credits" is missing, this first getInt throws, so nothing is stored or
                // posted.
                Log.d("Request", "balance success: " + String.valueOf(response.getInt("credits")));
                int credits = response.getInt("credits");
                mPreferencesManager.setUserCredits(credits);
                sendCreditsEvent(credits);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        };
    }

    private Response.ErrorListener createGetCreditBalanceRequestErrorListener() {
        return error -> {
            System.out.println(error.toString());
            Log.d("Request", "balance error");
        };
    }

    private Response.Listener<JSONObject> createTypingStatusRequestSuccessListener() {
        return response -> {
        };
    }

    private Response.ErrorListener createTypingStatusRequestErrorListener() {
        return error -> {
            System.out.println(error.toString());
        };
    }

    private Response.Listener<JSONObject> createGetContactLastSeenRequestSuccessListener() {
        return response -> {
            try {
                if (response.has("timestamp")) {
                    sendLastSeenEvent(response.getString("timestamp"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        };
    }

    private Response.ErrorListener createGetContactLastSeenRequestErrorListener() {
        return error -> {
        };
    }

    private Response.Listener<JSONObject> createGcmRegistrationRequestSuccessListener() {
        return response -> {
            // Marks the registration done so it is not sent again as pending.
            PreferencesManager.getInstance(mContext).setGcmRegistrationPending(false);
        };
    }

    private Response.ErrorListener createGcmRegistrationRequestErrorListener() {
        return error -> {
        };
    }

    /**
     * BOT stuff
     */

    private Response.Listener<JSONObject> createGetBotSuccessListener() {
        // Each bot reply is given to ChatBotManager, then the module value sets the bot state,
        // then a "botReplyBroadcast" intent tells the chat screen which keyboard to show. Missing
        // keys fall back through opt* to "" or 0, and 0 takes the default branch.
        return response -> {
            Log.d("bot says", "get BOT success :" + response.toString());
            boolean isNumericKeyboard = false;
            final Intent BOT_INTENT = new Intent("botReplyBroadcast");
            String botResponse = response.optString("botResponse");
            int module = response.optInt("module");
            String moduleData = response.optString("result");

            // The first reply creates the bot from its text and sets the flag, so every later
            // reply goes to handleBotIncomingMSG with the full JSON.
            if (!mChatBotManager.hasBotGenerated()) {
                mChatBotManager.generateBotFirstTime(mContext, botResponse);
                mChatBotManager.setBotGenerated(true);
            } else {
                mChatBotManager.handleBotIncomingMSG(response);
            }

            // the module id tells which bot step the reply belongs to
            switch (module) {
                // Resets the client profile, with -1 as the birthday value, and returns to the
                // username step.
                case 532599:
                    mChatBotManager.setBotClientUsername("");
                    mChatBotManager.setBotClientZodiac("");
                    mChatBotManager.setBotBirthdayTimestamp(-1L);
                    mChatBotManager.setBotLastState("username_create");
                    break;
                case 532601:
                    // The only branch that asks for the numeric keyboard; the "result" value is
                    // stored as the username.
                    isNumericKeyboard = true;
                    mChatBotManager.setBotClientUsername(moduleData);
                    mChatBotManager.setBotLastState("birthday");
                    break;
                case 532606:
                    mChatBotManager.setBotLastState("horoscope");
                    mChatBotManager.setLastHoroscopePrediction(System.currentTimeMillis());
                    // "result" is parsed to milliseconds, reduced to day and month and turned into
                    // a zodiac sign; both the sign and the timestamp are stored.
                    long birthdayTimestamp = DateTimeUtils.getMillsFromTimeStamp(moduleData);
                    String clientZodiac = DateTimeUtils.calculateZodiacFromTimestamp(DateTimeUtils.getDayMonthFromTimestamp(birthdayTimestamp));
                    mChatBotManager.setBotClientZodiac(clientZodiac);
                    mChatBotManager.setBotBirthdayTimestamp(birthdayTimestamp);
                    break;

                case 532608:
                    // Replies "yes" at once; this counts against the quota like any other bot
                    // request.
                    createGetBotRequest("yes");
                    break;

                case 532609:
                    mChatBotManager.setBotLastState("horoscope_disabled");
                    mChatBotManager.setBotDailyPredictionEnabled(false);
                    break;

                case 532610:
                    mChatBotManager.setBotLastState("horoscope_enabled");
                    // Enables daily predictions: records today's item, marks the process complete
                    // and creates the daily info message.
                    mChatBotManager.addHoroscopeDailyItem(DateTimeUtils.getHoroscopeDailyDate());
                    mChatBotManager.setHoroscopeProcessCompleted(true);
                    mChatBotManager.setLastHoroscopePrediction(System.currentTimeMillis());
                    mChatBotManager.createDailyInfoMessage();
                    break;

                case 532615:
                    mChatBotManager.setBotLastState("horoscope_enabled");
                    // Sets the enabled state and sends an automatic "yes", which also uses quota.
                    createGetBotRequest("yes");
                    break;

                default:
                    break;
            }

            if (isNumericKeyboard == true) {
                BOT_INTENT.putExtra("botKeyboardExtra", "botKeyboardNumeric");
            } else {
                BOT_INTENT.putExtra("botKeyboardExtra", "botKeyboardText");
            }
            // Sent as a plain broadcast to any receiver registered for the action
            // "botReplyBroadcast".
            sendBroadcast(BOT_INTENT);
        };
    }

    private Response.ErrorListener createGetBotErrorListener() {
        return error -> {
            Log.d("bot says", "get BOT error");
        };
    }

    private Response.Listener<JSONObject> createPostBotSuccessListener() {
        return response -> {
            // The stored zodiac becomes the next query, so after a profile reset the chained
            // request is sent with "".
            mChatBotManager.setHoroscopeProcessCompleted(false);
            createGetBotRequest(mChatBotManager.getBotClientZodiac());
        };
    }

    private Response.ErrorListener createPostBotErrorListener() {
        return error -> {
            Log.d("RequestHandlingService", "post BOT error");
        };
    }

    /**
     * GENDER API
     */
    private Response.Listener<JSONObject> createGetGenderSuccessListener() {
        return response -> {
            try {
                // optString and optInt do not throw on missing keys and give "" or 0. The catch
                // handles failures raised while building or handling the event by sending an empty
                // one.
                String name = response.optString("name");
                String gender = response.optString("gender");
                int accuracy = response.optInt("accuracy");
                mGenderEvent = new GenderApiEvent(name, gender, accuracy);
                mChatBotManager.createMessageFromGenderAPI(mGenderEvent);
            } catch (Exception e) {
                mChatBotManager.createMessageFromGenderAPI(new GenderApiEvent("","",0));
                e.printStackTrace();
            }

        };
    }

    private Response.ErrorListener createGetGenderErrorListener() {
        return error -> {
            // Network errors give the bot the same empty event as a parse failure.
            ChatBotManager.getInstance().createMessageFromGenderAPI(new GenderApiEvent("","",0));
        };
    }

}
