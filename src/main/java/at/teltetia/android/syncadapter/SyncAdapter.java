/*
 * Runs a periodic sync that copies the device's phone contacts into the app's contacts table and
 * then uploads that table to the server, whose reply marks which numbers belong to app users.
 * onPerformSync first checks the daily horoscope prediction, then throttles and checks network
 * conditions, builds one batch of inserts and updates from the contacts cursor, applies it, and
 * posts the stored contacts. handleContactsResponse applies the server's reply as a second batch.
 * The StepTime field is shared by both methods for timing logs, and mPreferencesManager must be
 * set by onPerformSync before updateSettingsActivity or buildURL use it. The remaining helpers
 * build request URLs, connections and parameter strings.
 */
package at.teltetia.android.syncadapter;

import android.accounts.Account;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import at.teltetia.android.R;
import at.teltetia.android.application.ChatBotManager;
import at.teltetia.android.application.PreferencesManager;
import at.teltetia.android.data.Contact;
import at.teltetia.android.db.contentprovider.AstroChatContentProvider;
import at.teltetia.android.db.query.AstroQueries;
import at.teltetia.android.db.query.ContactsQuery;
import at.teltetia.android.server.JsonRequestManager;
import at.teltetia.android.server.RequestUtils;
import at.teltetia.android.service.HoroscopeIntentService;
import at.teltetia.android.ui.activity.MainActivity;
import at.teltetia.android.util.AstroChatUtils;
import at.teltetia.android.util.DateTimeUtils;
import at.teltetia.android.util.JsonParser;
import at.teltetia.android.util.Utils;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String TAG = "SyncAdapter";
    /**
     * Broadcast action that receivers see after each onPerformSync run, because every exit path
     * goes through updateSettingsActivity.
     */
    public static final String SYNC_FINISHED_BROADCAST = "syncFinished";

    // Minimum time between two contact syncs, in milliseconds
    private final long SYNC_TIME_DIFF = 1000 * 60;
    /**
     * Timestamp of the previous logged step, kept across runs and read by handleContactsResponse.
     * Each timing log subtracts it from the current time and then resets it.
     */
    private long StepTime = System.currentTimeMillis();

    /**
     * Both managers are set inside onPerformSync, so methods that use them depend on a sync having
     * started.
     */
    private PreferencesManager mPreferencesManager;
    private ChatBotManager mChatBotManager;

    /**
     * Hour of the day, as returned by DateTimeUtils.getHourFromTimestamp, from which a daily
     * prediction may be requested.
     */
    public static final int HOROSCOPE_HOUR_IN_DAY = 10;

    /**
     * Authorization header
     */
    private static final String AUTHORIZATION = "Authorization";
    /**
     * Bearer
     */
    private static final String BEARER = "Bearer ";

    /**
     * Usage endpoint
     */
    private static final String USAGE_ENDPOINT = RequestUtils.host("https://api.example") + "/usage";

    /**
     * Set up the sync adapter
     */
    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        Log.i(TAG, "sync adapter created");
    }

    /**
     * Stores a display timestamp and the success flag, then broadcasts SYNC_FINISHED_BROADCAST. It
     * is called on the throttled, no-wifi, batch-failure and batch-success paths, and only the
     * batch failure passes false.
     */
    private void updateSettingsActivity(boolean sucess) {
        mPreferencesManager.setLastContactsSynced(DateTimeUtils.getTimestampLastSeen(System.currentTimeMillis()));
        mPreferencesManager.setSyncContactsSucess(sucess);
        sendSyncFinishedBroadcast();
    }


    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {

        Log.d(TAG, "sync adapter triggered-----");
        // Runs before the throttle check, so the horoscope check happens on every trigger,
        // including ones skipped below.
        sendDailyHoroscopeMessage();

        long currentTime = System.currentTimeMillis();
        // Reads the last run through getInstance directly because mPreferencesManager is only
        // assigned on the next line.
        long syncTimeDiff = currentTime - PreferencesManager.getInstance(getContext()).getSyncContactsLastRun();

        // Must be assigned before any updateSettingsActivity call, which dereferences it.
        mPreferencesManager = PreferencesManager.getInstance(getContext());
        mChatBotManager = ChatBotManager.getInstance();

        // Example: last run at 1,000,000 ms and now at 1,030,000 gives a difference of 30,000,
        // below 60,000, so the run stops and the stored time stays at 1,000,000. The window is
        // therefore measured from the last run that went ahead.
        if (syncTimeDiff < SYNC_TIME_DIFF) {
            Log.i(TAG, "#Time:Sync adapter called but on time limit. Diff: " + String.valueOf(syncTimeDiff));
            updateSettingsActivity(true);
            return;
        } else {
            // Update sync time
            mPreferencesManager.setSyncContactsLastRun(currentTime);
        }

        // If user hasn't manually executed the sync make sure device is connected to wifi
        if (!mPreferencesManager.shouldSyncContactsManually() && !AstroChatUtils.isConnectedToWifi(getContext())) {
            // Reached only when the sync was not requested manually and there is no wifi. The
            // last-run time was already updated, so this skipped run still starts a new one-minute
            // window, and it is reported as successful.
            Log.i(TAG, "#Time:Sync adapter called but device is not connected to wifi");
            updateSettingsActivity(true);
            return;
        } else if (mPreferencesManager.shouldSyncContactsManually()) {
            // Reset manual sync to false
            mPreferencesManager.setSyncContactsManually(false);
        }

        Log.i(TAG, "#Time:Start---------------------------------");
        // On the first run this prints the construction time, because StepTime starts at the
        // adapter's creation.
        Log.i(TAG, "#Time:Sync adapter called:" + StepTime);

        // Collects every insert and update so they are applied in a single applyBatch call after
        // the cursor has been read.
        ArrayList<ContentProviderOperation> batchOperation = new ArrayList<ContentProviderOperation>();

        // The projection includes Phone.NUMBER and Phone.TYPE, so rows carry phone-level data, and
        // one contact can produce several rows.
        Cursor cursorContacts = getContext().getContentResolver().query(
                ContactsQuery.CONTENT_URI,
                ContactsQuery.PROJECTION,
                ContactsQuery.SELECTION,
                null,
                ContactsQuery.SORT_ORDER);

        Log.i(TAG, "#Time:Contacts Fetched From DB in :" + String.valueOf(System.currentTimeMillis() - StepTime));
        StepTime = System.currentTimeMillis();

        // Normalized numbers already handled in this run. Two rows whose numbers normalize to the
        // same msisdn yield only one operation, taken from the first row. The contains check is a
        // linear scan per row.
        ArrayList<String> seenMsisdns = new ArrayList<String>();

        if (cursorContacts != null && cursorContacts.getCount() > 0) {
            Log.i(TAG, "#Time:Start Constructing Operations for " + String.valueOf(cursorContacts.getCount()) + " Contacts in:" + String.valueOf(System.currentTimeMillis() - StepTime));
            StepTime = System.currentTimeMillis();

            cursorContacts.moveToFirst();

            while (!cursorContacts.isAfterLast()) {
                String contactNumber = cursorContacts
                        .getString(cursorContacts
                                .getColumnIndexOrThrow(Phone.NUMBER));
                int hasPhone = cursorContacts.getInt(cursorContacts.getColumnIndexOrThrow(Contacts.HAS_PHONE_NUMBER));
                // Rows without a phone number are skipped before the number is normalized.
                if (hasPhone == 1) {
                    // If contact has a msisdn get details and push to list
                    if (AstroChatUtils.isValidInternationalMobileNumber(AstroChatUtils.validatePhoneNumber(getContext(), contactNumber))) {
                        // Only rows whose normalized number passes the international mobile check
                        // reach this point.
                        String contactLookupKey, contactDisplayName, contactPhotoAvatarUri = null;

                        contactLookupKey = cursorContacts.getString(cursorContacts.getColumnIndexOrThrow(Contacts.LOOKUP_KEY));
                        if (Utils.hasHoneycomb()) {
                        }
                        contactDisplayName = cursorContacts.getString(cursorContacts.getColumnIndexOrThrow(Contacts.DISPLAY_NAME));
                        // On Honeycomb and later the thumbnail URI is stored as photoUri.
                        // Otherwise the _ID column's value is stored in the same field.
                        contactPhotoAvatarUri = cursorContacts.getString(cursorContacts.getColumnIndexOrThrow(Utils.hasHoneycomb() ? Contacts.PHOTO_THUMBNAIL_URI : Contacts._ID));
                        int id = cursorContacts.getInt(cursorContacts.getColumnIndexOrThrow(Contacts._ID));
                        int phoneTypeInt = cursorContacts.getInt(cursorContacts.getColumnIndexOrThrow(Phone.TYPE));
                        String contactType = AstroChatUtils.getPhoneType(getContext(), phoneTypeInt);

                        Contact contact = new Contact();
                        // The normalized number is the key for the dedup list, the table lookup
                        // and the update selection.
                        contact.msisdn = AstroChatUtils.validatePhoneNumber(getContext(), contactNumber);
                        if (contactDisplayName != null && !contactDisplayName.isEmpty()) {
                            contact.name = contactDisplayName;
                        } else {
                            // A contact with a null or empty display name is shown under its
                            // normalized number.
                            contact.name = contact.msisdn;
                        }
                        contact.id = id;
                        contact.contactNumber = contactNumber;
                        contact.photoUri = contactPhotoAvatarUri;
                        contact.lookupKey = contactLookupKey;
                        contact.isAstroUser = false;
                        contact.isNativeContact = true;
                        contact.numberType = contactType;

                        // Checks the raw number is non-empty and the normalized one is new, before
                        // any database work is done for the row.
                        if (contactNumber != null && !contactNumber.isEmpty() && !seenMsisdns.contains(contact.msisdn)) {
                            seenMsisdns.add(contact.msisdn);
                            ContentValues _cv = new ContentValues();
                            _cv.put("msisdn", contact.msisdn);
                            _cv.put("displayName", contact.name);
                            _cv.put("photoUri", contact.photoUri);
                            _cv.put("contactLookupKey", contact.lookupKey);
                            _cv.put("contactNumber", contact.contactNumber);
                            _cv.put("isNativeContact", true);
                            _cv.put("contactType", contact.numberType);

                            // Looks up the local table by normalized msisdn to choose between an
                            // update and an insert.
                            Contact contactDB = AstroQueries.queryContactWithPhoneNumber(getContext(), contact.msisdn);
                            if (contactDB != null) {
                                // Contact already exists, but may have been updated
                                // Check if update is needed
                                if (!contact.equals(contactDB)) {
                                    // Contact updated, update database with new contact details keeping the stored Astro user flag
                                    _cv.put("isAstroUser", contactDB.isAstroUser);
                                    // Keyed by msisdn. Because isAstroUser is copied from the
                                    // stored row, the flag set by an earlier server reply survives
                                    // a device-side edit.
                                    batchOperation.add(ContentProviderOperation.newUpdate(AstroChatContentProvider.CONTENT_URI_ASTRO_CONTACTS)
                                            .withSelection("msisdn=?", new String[]{contact.msisdn})
                                            .withValues(_cv)
                                            .build());
                                }
                            } else {
                                // Store contact in database
                                _cv.put("_id", contact.id);
                                _cv.put("isAstroUser", contact.isAstroUser);
                                batchOperation.add(ContentProviderOperation.newInsert(AstroChatContentProvider.CONTENT_URI_ASTRO_CONTACTS)
                                        .withValues(_cv).build());
                            }
                        }
                    }
                }

                // Move to the next row
                cursorContacts.moveToNext();
            }
        }
        if (cursorContacts != null) {
            // The cursor is closed before the batch runs, so it is not held during the database
            // write or the upload.
            cursorContacts.close();
        }

        Log.i(TAG, "#Time:Operations Ready For Insert in :" + String.valueOf(System.currentTimeMillis() - StepTime));
        StepTime = System.currentTimeMillis();

        try {
            // If the batch fails, the failure is reported to the settings screen and the run
            // stops before the upload. The first-sync flag and the Sinch broadcast are skipped.
            getContext().getContentResolver().applyBatch("at.teltetia.android.db.contentprovider.AstroChatContentProvider", batchOperation);

            Log.i(TAG, "#Time:Contacts inserted in Astro DB in :" + String.valueOf(System.currentTimeMillis() - StepTime));
            StepTime = System.currentTimeMillis();

            // Set contacts as native completed
            PreferencesManager.getInstance(getContext()).setFirstContactsSyncCompleted(true);
            // Reports success as soon as the local batch is applied. The result of the upload
            // below does not change this flag.
            updateSettingsActivity(true);

            // Send broadcast to init SinchCall Client
            Intent syncIntent = new Intent("at.teltetia.android.service.initSinchClient");
            getContext().sendBroadcast(syncIntent);
        } catch (RemoteException | OperationApplicationException error) {
            // Only RemoteException and OperationApplicationException are caught. The early return
            // skips the upload entirely.
            error.printStackTrace();
            updateSettingsActivity(false);
            return;
        }

        // Reads the table back after the batch, so the upload contains both the rows written now
        // and ones stored by earlier runs.
        ArrayList<Contact> contacts = AstroQueries.fetchAllContacts(getContext());

        Log.i(TAG, "#Time:Contacts Fetched From Local DB For Match:" + String.valueOf(System.currentTimeMillis() - StepTime));
        StepTime = System.currentTimeMillis();

        try {

            JSONArray jsonArrayContacts = JsonParser.contactsToJSON(contacts);
            // The first lambda passes a successful reply to handleContactsResponse. A failed
            // request is only logged, with no retry and no change to the settings flag.
            JsonRequestManager.getInstance(getContext()).createPostContactsRequest(
                    (JSONObject response) -> handleContactsResponse(response),
                    error -> Log.d(TAG, "contacts NOT sent"),
                    jsonArrayContacts
            );

        } catch (JSONException e) {
            // A conversion failure is logged and the run continues to its final logs without
            // sending anything.
            e.printStackTrace();
        }

        // Measures only the time spent converting the contacts and calling
        // createPostContactsRequest. The reply is timed separately in handleContactsResponse.
        Log.i(TAG, "#Time:Contacts Pushed For Match in :" + String.valueOf(System.currentTimeMillis() - StepTime));
        StepTime = System.currentTimeMillis();

        Log.i(TAG, "#Time:Usage Start---------------------------------");
        // StepTime was reset just before, so the total printed here covers only the interval
        // between these log statements.
        Log.i(TAG, "#Time:Usage Stop, Total Time :" + String.valueOf(System.currentTimeMillis() - StepTime));
    }

    /**
     * Requests at most one prediction per calendar day, and only once the hour has reached
     * HOROSCOPE_HOUR_IN_DAY.
     */
    private void sendDailyHoroscopeMessage() {
        mChatBotManager = ChatBotManager.getInstance();
        // Needs daily predictions enabled and a non-empty username and zodiac sign. Otherwise
        // nothing is reset or requested.
        if (mChatBotManager.isBotDailyPredictionEnabled() &&
                !mChatBotManager.getBotClientUsername().isEmpty() &&
                !mChatBotManager.getBotClientZodiac().isEmpty()) {

            long lastRequest = mChatBotManager.getlastHoroscopePrediction();
            long currentTime = System.currentTimeMillis();
            // Compares the last recorded prediction with now. A prediction recorded earlier today
            // ends the check.
            boolean inSameDay = DateTimeUtils.isInSameDay(lastRequest, currentTime);

            if (inSameDay) {
                Log.d(TAG, "Daily horoscope prediction already fetched today.");
            } else {
                // Runs on every sync of a new day, even before the allowed hour. Example: last
                // prediction yesterday, sync at 08:00, so counters reset and no request is made. A
                // sync at 10:30 resets them again, records the time and starts the service.
                mChatBotManager.resetBotTotalRequests();

                int hour = DateTimeUtils.getHourFromTimestamp(currentTime);

                if (hour >= HOROSCOPE_HOUR_IN_DAY) {
                    // Recording the time before starting the service makes later syncs on the same
                    // day stop at the same-day check.
                    mChatBotManager.setLastHoroscopePrediction(System.currentTimeMillis());

                    Intent horoscopePredictionIntent = new Intent(getContext(), HoroscopeIntentService.class);
                    horoscopePredictionIntent.setAction("instant_horoscope_prediction");
                    // The action string tells HoroscopeIntentService which work to perform.
                    getContext().startService(horoscopePredictionIntent);
                }
            }
        }
    }

    /**
     * Appends the package name and the device id without URL-encoding them. It reads
     * mPreferencesManager, so onPerformSync must have run first.
     */
    private String buildURL() {
        StringBuilder url = new StringBuilder(USAGE_ENDPOINT);
        url.append("?app=");
        url.append(getContext().getPackageName());
        url.append("&").append("user=");
        url.append(mPreferencesManager.getUserDeviceId());
        return url.toString();

    }

    /**
     * Make the appropriate request based on give parameters.
     * @param requestMethod the request type
     * @param requestURL the request url address
     * @return the opened connection
     * @throws IOException if anything wrong
     */
    public URLConnection makeRequest(String requestMethod, String requestURL, String bearerToken,
                                     String contentType, String parameters) throws IOException {
        URL url = new URL(requestURL);

        // The cast assumes an HTTP or HTTPS URL. Output is enabled only for methods other than
        // GET.
        HttpURLConnection request = (HttpURLConnection) url.openConnection();
        request.setDoInput(true);
        request.setDoOutput(!requestMethod.equals("GET"));
        request.setRequestMethod(requestMethod);

        // Add the bearer token if one was given
        if (bearerToken != null && !bearerToken.isEmpty()) {
            // The header value is "Bearer " followed by the token. A null or empty token sends no
            // Authorization header.
            request.setRequestProperty(AUTHORIZATION, BEARER + bearerToken);
        }

        request.setRequestProperty("Content-Type", contentType);

        // For GET the parameters argument is ignored. For any other method it is written as UTF-8
        // as the request body.
        if (!requestMethod.equals("GET")) {
            OutputStream stream = new BufferedOutputStream(request.getOutputStream());
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream, "utf-8"));
            try {
                writer.write(parameters);
                writer.flush();
            } finally {
                // Closing the writer flushes it and closes the underlying streams, so the body is
                // complete before the connection is returned.
                writer.close();
                stream.close();
            }
        }

        // For bodies, getOutputStream has already connected, and connect is then a no-op. For GET
        // this opens the connection. The caller reads the response from the returned object.
        request.connect();
        return request;
    }

    /**
     * Implicit broadcast carrying only the action string, with no extras.
     */
    private void sendSyncFinishedBroadcast(){
        Intent syncFinishedIntent = new Intent(SYNC_FINISHED_BROADCAST);
        getContext().sendBroadcast(syncFinishedIntent);
    }

    private void sendFakeNotification(){
        NotificationManager mNotificationManager = (NotificationManager) getContext().getSystemService(getContext().NOTIFICATION_SERVICE);
        // prepare intent which is triggered if the
        // notification is selected
        Intent intent = new Intent(getContext(), MainActivity.class);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for
        // MainActivity with the same request code.
        PendingIntent pIntent = PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // build notification
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getContext())
                        .setSmallIcon(R.drawable.ic_stat_notification)
                        .setContentTitle("Sync adapter")
                        .setAutoCancel(true)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setContentText("Sync adapter triggered")
                        .setTicker("Sync adapter triggered")
                        .setPriority(NotificationCompat.PRIORITY_MAX);

        mBuilder.setContentIntent(pIntent);

        // A fixed notification id, so repeated calls replace the shown notification instead of
        // adding new ones.
        mNotificationManager.notify(123444, mBuilder.build());
    }
    /**
     * Build the parameters as encoded query parameters.
     * It support JSON string, JSON object and a key/value Map
     * @param input The input parameters, either JSON, map or string
     * @return the parameters as encoded string, null if nothing found
     */
    public String buildPostParameters(Object input) {
        String encodedString = null;
        // Strings, JSON objects and JSON arrays are returned as their toString text without
        // URL-encoding.
        if ((input instanceof String) || (input instanceof JSONObject) ||
                (input instanceof JSONArray)) {
            encodedString = input.toString();
        } else if (input instanceof Map) {
            // Uri.Builder percent-encodes keys and values. For example, a map of a to 1 and b to
            // "x y" gives "a=1&b=x%20y", in the map's iteration order.
            Uri.Builder builder = new Uri.Builder();
            Map<?, ?> mapParameters = (Map<?, ?>) input;
            if (mapParameters != null) {
                // Build the parameters, removing each entry through the iterator
                Iterator<? extends Map.Entry<?, ?>> iterator = mapParameters.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<?, ?> entry = iterator.next();
                    // A null key or value throws NullPointerException from toString.
                    builder.appendQueryParameter(entry.getKey().toString(), entry.getValue().toString());
                    // Removes each entry, so the caller's map is empty afterwards, and a map that
                    // does not support removal throws.
                    iterator.remove();
                }
                Uri uri = builder.build();
                encodedString = uri.getEncodedQuery();
            }
        }
        // Null for a null input or any other type.
        return encodedString;
    }

    /**
     * Called with the server's reply to the contacts upload. It updates only numbers already
     * stored locally and applies all changes in one batch.
     */
    final void handleContactsResponse(JSONObject response) {

        // Measures from the last step of onPerformSync to the arrival of the reply.
        Log.i(TAG, "#Time:Contacts Match Response From Serverin :" + String.valueOf(System.currentTimeMillis() - StepTime));
        StepTime = System.currentTimeMillis();

        ArrayList<ContentProviderOperation> batchOperation = new ArrayList<ContentProviderOperation>();

        try {
            // A missing users array throws JSONException, which skips the whole batch.
            JSONArray usersArray = response.getJSONArray("users");


            for (int i = 0; i < usersArray.length(); i++) {
                JSONObject obj = (JSONObject) usersArray.get(i);
                // msisdn, lastseen and smscost are required. Any missing key throws and discards
                // all operations built so far.
                String msisdn = obj.getString("msisdn");
                // Normalized the same way as in onPerformSync, so lookups match the stored keys.
                msisdn = AstroChatUtils.validatePhoneNumber(getContext(), msisdn);
                String lastseen = obj.getString("lastseen");
                // Missing zamba reads as false, which clears the stored isAstroUser flag for that
                // number.
                boolean isAstroUser = obj.optBoolean("zamba");
                int smsCost = obj.getInt("smscost");

                // Numbers in the reply that are not in the local table are ignored.
                Contact contactDB = AstroQueries.queryContactWithPhoneNumber(getContext(), msisdn);
                if (contactDB != null) {
                    // Update partial contact details
                    contactDB.isAstroUser = isAstroUser;
                    // A cost of zero or less keeps the stored smsCost.
                    if (smsCost > 0) {
                        contactDB.smsCost = smsCost;
                    }
                    if (lastseen != null) {
                        contactDB.lastUpdate = lastseen;
                    }
                }

                if (contactDB != null) {
                    // Store contact in database
                    ContentValues _cv = new ContentValues();

                    // Writes back the stored contact details together with the three server
                    // fields, so the row's other columns keep their stored values.
                    _cv.put("msisdn", contactDB.msisdn);
                    _cv.put("displayName", contactDB.name);
                    _cv.put("photoUri", contactDB.photoUri);
                    _cv.put("contactLookupKey", contactDB.lookupKey);
                    _cv.put("contactNumber", contactDB.contactNumber);
                    _cv.put("lastUpdate", contactDB.lastUpdate);
                    _cv.put("smsCost", contactDB.smsCost);
                    _cv.put("isAstroUser", contactDB.isAstroUser);


                    // Re-queries by the stored msisdn to choose between an update by msisdn and an
                    // insert.
                    Contact contact = AstroQueries.queryContactWithPhoneNumber(getContext(), contactDB.msisdn);

                    if (contact != null) {
                        batchOperation.add(ContentProviderOperation.newUpdate(AstroChatContentProvider.CONTENT_URI_ASTRO_CONTACTS)
                                .withSelection("msisdn=?", new String[]{contactDB.msisdn})
                                .withValues(_cv)
                                .build());
                    }else {
                        batchOperation.add(ContentProviderOperation.newInsert(AstroChatContentProvider.CONTENT_URI_ASTRO_CONTACTS)
                                .withValues(_cv).build());
                    }
                }
            }

            Log.i(TAG, "#Time:Contacts Match Operations Ready For Run In :" + String.valueOf(System.currentTimeMillis() - StepTime));
            StepTime = System.currentTimeMillis();

            // Runs even when the list is empty, and uses the same provider authority as the first
            // batch.
            getContext().getContentResolver().applyBatch("at.teltetia.android.db.contentprovider.AstroChatContentProvider", batchOperation);

            Log.i(TAG, "#Time:Contacts Match Operation Runned In :" + String.valueOf(System.currentTimeMillis() - StepTime));
            StepTime = System.currentTimeMillis();

            Log.i(TAG, "#Time:END---------------------------------------------------------------------------------");

        } catch (JSONException | RemoteException | OperationApplicationException error) {
            // All failures are only logged. The local rows keep their earlier values, and no
            // broadcast is sent from this path.
            error.printStackTrace();
        }
    }
}
