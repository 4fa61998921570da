/*
 * Keeps app-wide settings and session state in one private SharedPreferences file, with one fixed
 * key per value, and each getter falls back to a fixed default when its key is absent. Every
 * setter writes through apply(), which updates the in-memory preferences at once and writes to
 * disk in the background, so a getter called right after sees the new value. Lists and maps are
 * stored as JSON strings: blocked users as an array of msisdn objects, permissions as an array of
 * one-entry objects, and campaign events and read notices as plain string arrays. Each change
 * rebuilds and rewrites the whole string. One shared instance comes from getInstance. Its
 * constructor opens the preferences and seeds a cached country calling code, which
 * getUserCountryCallingCode later copies into the stored preferences.
 */
package at.teltetia.android.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import at.teltetia.android.util.AstroChatUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferencesManager {

    /**
     * Created lazily by getInstance and kept for the life of the process; only the Context passed
     * on the first call is ever used.
     */
    private static PreferencesManager sInstance;

    /**
     * The single backing store that every getter and setter in the class reads or writes.
     */
    private final SharedPreferences mPref;

    /**
     * The application context, not the caller's, is kept here so the long-lived singleton does not
     * keep the passed context (for example an Activity) reachable; getUserCountryCallingCode uses
     * it for the lookup.
     */
    private final Context mAppContext;

    /**
     * Stored key strings are what identify data on disk; some differ from their constant names,
     * such as KEY_APP_VERSION and ONGOING_NATIVE_CALL. Changing a string here leaves earlier
     * stored values unreadable under the new key.
     */
    private static final String KEY_USER_MSISDN = "at.teltetia.android.KEY_USER_MSISDN";
    private static final String KEY_USER_COUNTRY_CODE = "at.teltetia.android.KEY_USER_COUNTRY_CODE";
    private static final String KEY_APP_VERSION = "at.teltetia.android.KEY_USER_APP_VERSION";
    private static final String KEY_HAVE_UNREAD_MESSAGES_IN_NOTIFICATION = "at.teltetia.android.KEY_HAVE_UNREAD_MESSAGES_IN_NOTIFICATION";
    private static final String USER_DEVICE_ID = "at.teltetia.android.USER_DEVICE_ID";
    private static final String USER_GAID = "at.teltetia.android.USER_GAID";
    private static final String INVITE_CONTACT = "at.teltetia.android.INVITE_CONTACT";
    private static final String RSASSID = "at.teltetia.android.RSASSID";
    private static final String CAMPAIGN_REFERRER = "at.teltetia.android.CAMPAIGN_REFERRER";
    private static final String AUTH_TOKEN = "at.teltetia.android.AUTH_TOKEN";
    private static final String ACTIVE_CHAT_USER = "at.teltetia.android.ACTIVE_CHAT_USER";
    private static final String ACTIVE_CHAT_GROUP = "at.teltetia.android.ACTIVE_CHAT_GROUP";
    private static final String FIRST_CONTACTS_SYNC_COMPLETED = "at.teltetia.android.FIRST_CONTACT_SYNC_COMPLETED";
    private static final String GCM_REGISTRATION_PENDING = "at.teltetia.android.GCM_REGISTRATION_PENDING";
    private static final String REGISTRATION_CODE_VALIDATION_PENDING ="at.teltetia.android.REGISTRATION_CODE_VALIDATION_PENDING";
    private static final String SINCH_RUNNING ="at.teltetia.android.SINCH_RUNNING";
    private static final String CONTACTS_VERSIONS ="at.teltetia.android.CONTACTS_VERSIONS";
    private static final String LAST_CONTACTS_SYNCED ="at.teltetia.android.LAST_CONTACTS_SYNCED";
    private static final String SYNC_CONTACTS_LAST_RUN ="at.teltetia.android.SYNC_CONTACTS_LAST_RUN";
    private static final String REGISTRATION_SMS_FAILED ="at.teltetia.android.REGISTRATION_SMS_FAILED";
    private static final String INSTALL_REFERRER = "at.teltetia.android.INSTALL_REFERRER";
    private static final String MOBILEDATA_ENABLED = "at.teltetia.android.MOBILEDATA_ENABLED";
    private static final String FREE_CREDITS_BADGE_ENABLED = "at.teltetia.android.FREE_CREDITS_BADGE_ENABLED";
    private static final String NOTIFICATIONS_ENABLED = "at.teltetia.android.NOTIFICATIONS_ENABLED";
    private static final String HOROSCOPE_NOTIFICATIONS_ENABLED = "at.teltetia.android.HOROSCOPE_NOTIFICATIONS_ENABLED";
    private static final String USER_CREDITS = "at.teltetia.android.USER_CREDITS";
    private static final String USER_REGISTERED = "at.teltetia.android.USER_REGISTERED";
    private static final String BLOCKED_USERS = "at.teltetia.android.BLOCKED_USERS";
    private static final String REGISTRATION_COMPLETED_TIMESTAMP = "at.teltetia.android.REGISTRATION_COMPLETED_TIMESTAMP";
    private static final String PERMISSIONS_ARRAY_LIST = "at.teltetia.android.PERMISSIONS_ARRAY_LIST";
    private static final String CAMPAIGN_RECEIVER_LIST_ARRAY = "at.teltetia.android.CAMPAIGN_RECEIVER_LIST_ARRAY";
    private static final String CALLS_DRAWER_ITEM_PRESSED = "at.teltetia.android.CALLS_DRAWER_ITEM_PRESSED";
    private static final String SENT_TOKEN_TO_SERVER = "at.teltetia.android.SENT_TOKEN_TO_SERVER";
    private static final String GCM_TOKEN = "at.teltetia.android.GCM_TOKEN";
    private static final String READ_NOTICE_MAP = "at.teltetia.android.READ_NOTICE_MAP";
    private static final String CPA_REFERRER = "at.teltetia.android.CPA_REFERRER";
    private static final String PUBLISHER_ID = "at.teltetia.android.PUBLISHER_ID";
    private static final String DISPLAY_WIDTH = "at.teltetia.android.DISPLAY_WIDTH";
    private static final String DISPLAY_HEIGHT = "at.teltetia.android.DISPLAY_HEIGHT";
    private static final String SYNC_CONTACTS_SUCCESS = "at.teltetia.android.SYNC_CONTACTS_SUCCESS";
    private static final String SYNC_CONTACTS_MANUALLY = "at.teltetia.android.SYNC_CONTACTS_MANUALLY";
    private static final String ONGOING_NATIVE_CALL = "at.teltetia.android.ONGOING_CALL_NATIVE";
    private static final String USER_COUNTRY_CALLING_CODE = "at.teltetia.android.USER_COUNTRY_CALLING_CODE";
    private static final String SYNC_SETUP_COMPLETED = "at.teltetia.android.SYNC_SETUP_COMPLETED";
    private static final String LOCALE_DATE_FORMAT = "at.teltetia.android.LOCALE_DATE_FORMAT";


    /**
     * Cache of the calling code derived from the stored country code; an empty string means it has
     * not been resolved yet, which is what makes setupCountryCallingCode retry.
     */
    private String mCountryCallingCode = "";

    /**
     * Name of the SharedPreferences file opened in the constructor.
     */
    private static final String PREF_NAME = "at.teltetia.android.PREF_NAME";

    /**
     * Field name that each blocked-user object carries in the BLOCKED_USERS JSON array.
     */
    private static final String JSON_MSISDN = "msisdn";
    private static final String JSON_CLICK_ID = "clickid";
    private static final String JSON_CLICK_DATE = "clickdate";
    private static final String JSON_REFERRER = "referrer";
    private static final String JSON_APP_ID = "appid";
    private static final String JSON_DEVICE_ID = "deviceid";

    /**
     * Synchronized so two threads racing on the first call cannot build two instances; on later
     * calls the context argument is ignored.
     */
    public static synchronized PreferencesManager getInstance(Context context) {
        if(sInstance == null) {
            sInstance = new PreferencesManager(context);
        }
        return sInstance;
    }

    /**
     * Runs from the constructor, and again from getUserCountryCallingCode while
     * mCountryCallingCode is still empty, so a country code stored later is picked up.
     */
    private void setupCountryCallingCode(Context context) {
        if(mCountryCallingCode.isEmpty()) {
            // Passes the stored country code, or an empty string when none has been saved yet; the
            // result replaces the cache only while the cache is still empty.
            mCountryCallingCode = AstroChatUtils.getCountryCallingCodeFromCountryCode(context, mPref.getString(KEY_USER_COUNTRY_CODE, ""));
        }
    }

    public void setCpaReferrer(String cpaReferrer) {
        mPref.edit().putString(CPA_REFERRER, cpaReferrer).apply();
    }

    public String getCpaReferrer() {
        return mPref.getString(CPA_REFERRER, "");
    }

    public void setPublisherId(String publisherId) {
        mPref.edit().putString(PUBLISHER_ID, publisherId).apply();
    }

    public String getPublisherId() {
        return mPref.getString(PUBLISHER_ID, "");
    }

    public void setSyncContactsManually(boolean shouldSync) {
        mPref.edit().putBoolean(SYNC_CONTACTS_MANUALLY, shouldSync).apply();
    }

    public boolean shouldSyncContactsManually() {
        return mPref.getBoolean(SYNC_CONTACTS_MANUALLY, false);
    }

    public void setSyncContactsSucess(boolean isSuccess) {
        mPref.edit().putBoolean(SYNC_CONTACTS_SUCCESS, isSuccess).apply();
    }

    /**
     * Defaults to true, so a device that has never synced reports success until
     * setSyncContactsSucess(false) is stored.
     */
    public boolean didSyncContactsSucceed() {
        return mPref.getBoolean(SYNC_CONTACTS_SUCCESS, true);
    }

    public void setNotificationsEnabled(boolean showNotifications) {
        mPref.edit().putBoolean(NOTIFICATIONS_ENABLED, showNotifications).apply();
    }

    /**
     * Notifications count as enabled until explicitly switched off.
     */
    public boolean isNotificationEnabled() {
        return mPref.getBoolean(NOTIFICATIONS_ENABLED, true);
    }

    public void setFreeCreditsBadgeEnabled(boolean isEnabled) {
        mPref.edit().putBoolean(FREE_CREDITS_BADGE_ENABLED, isEnabled).apply();
    }

    /**
     * The badge is shown by default; only a stored false hides it.
     */
    public boolean isFreeCreditsBadgeEnabled() {
        return mPref.getBoolean(FREE_CREDITS_BADGE_ENABLED, true);
    }

    public void setMobiledataEnabled(boolean mobiledataEnabled) {
        mPref.edit().putBoolean(MOBILEDATA_ENABLED, mobiledataEnabled).apply();
    }

    /**
     * Unlike the notification flags, mobile data counts as off until it is explicitly enabled.
     */
    public boolean isMobileDataEnabled() {
        return mPref.getBoolean(MOBILEDATA_ENABLED, false);
    }

    public void setInstallReferrer(String referrer) {
        mPref.edit().putString(INSTALL_REFERRER, referrer).apply();
    }

    public String getInstallReferrer() {
        return mPref.getString(INSTALL_REFERRER, "");
    }

    public void setRegistrationSmsFailed(boolean failed) {
        mPref.edit().putBoolean(REGISTRATION_SMS_FAILED, failed).apply();
    }

    public boolean didRegistrationSmsFail() {
        return mPref.getBoolean(REGISTRATION_SMS_FAILED, false);
    }

    public void setSyncContactsLastRun(long timeStamp) {
        mPref.edit().putLong(SYNC_CONTACTS_LAST_RUN, timeStamp).apply();
    }

    /**
     * Returns 0 when no sync time was ever stored, which reads as the earliest possible timestamp.
     */
    public long getSyncContactsLastRun() {
        return mPref.getLong(SYNC_CONTACTS_LAST_RUN, 0);
    }

    public void setLastContactsSynced(String lastContactsSynced) {
        mPref.edit().putString(LAST_CONTACTS_SYNCED, lastContactsSynced).apply();
    }

    public String getLastContactsSynced() {
        return mPref.getString(LAST_CONTACTS_SYNCED, "");
    }

    public void setContactsVersions(String contactsVersions) {
        mPref.edit().putString(CONTACTS_VERSIONS, contactsVersions).apply();
    }

    public String getContactsVersions() {
        return mPref.getString(CONTACTS_VERSIONS, "");
    }

    public void setSinchRunning(boolean isSinchRunning) {
        mPref.edit().putBoolean(SINCH_RUNNING, isSinchRunning).apply();
    }

    public boolean isSinchRunning() {
        return mPref.getBoolean(SINCH_RUNNING, false);
    }

    public void setRegistrationCodeValidationPending(boolean isPending) {
        mPref.edit().putBoolean(REGISTRATION_CODE_VALIDATION_PENDING, isPending).apply();
    }

    public boolean isRegistrationCodeValidationPending() {
        return mPref.getBoolean(REGISTRATION_CODE_VALIDATION_PENDING, false);
    }

    public void setGcmRegistrationPending(boolean setGcm) {
        mPref.edit().putBoolean(GCM_REGISTRATION_PENDING, setGcm).apply();
    }

    public boolean isGcmRegistrationPending() {
        return mPref.getBoolean(GCM_REGISTRATION_PENDING, false);
    }

    public void setFirstContactsSyncCompleted(boolean completed) {
        mPref.edit().putBoolean(FIRST_CONTACTS_SYNC_COMPLETED, completed).apply();
    }

    public boolean isFirstContactsSyncCompleted() {
        return mPref.getBoolean(FIRST_CONTACTS_SYNC_COMPLETED, false);
    }

    public void setActiveChatUser(String msisdn) {
        mPref.edit().putString(ACTIVE_CHAT_USER, msisdn).apply();
    }

    public String getActiveChatUser() {
        return mPref.getString(ACTIVE_CHAT_USER, "");
    }

    public void setActiveChatGroup(String gid) {
        mPref.edit().putString(ACTIVE_CHAT_GROUP, gid).apply();
    }

    public String getActiveChatGroup() {
        return mPref.getString(ACTIVE_CHAT_GROUP, "");
    }

    public void setAuthToken(String authToken) {
        mPref.edit().putString(AUTH_TOKEN, authToken).apply();
    }

    public String getAuthToken() {
        return mPref.getString(AUTH_TOKEN, "");
    }

    public void setCampaignReferrer(String campaignReferrer) {
        mPref.edit().putString(CAMPAIGN_REFERRER, campaignReferrer).apply();
    }

    public String getCampaignReferrer() {
        return mPref.getString(CAMPAIGN_REFERRER, "");
    }

    public void setRSASSID(String rsassid) {
        mPref.edit().putString(RSASSID, rsassid).apply();
    }

    public String getRSASSID() {
        return mPref.getString(RSASSID, "");
    }

    public void setContactInvitationPending(boolean isContactInvitationPending) {
        mPref.edit().putBoolean(INVITE_CONTACT, isContactInvitationPending).apply();
    }

    public boolean isContactInvitationPending() {
        return mPref.getBoolean(INVITE_CONTACT, false);
    }

    public void setUserGaid(String gaid) {
        mPref.edit().putString(USER_GAID, gaid).apply();
    }

    public String getUserGaid() {
        return mPref.getString(USER_GAID, "");
    }

    public void setUserDeviceId(String deviceId) {
        mPref.edit().putString(USER_DEVICE_ID, deviceId).apply();
    }

    public String getUserDeviceId() {
        return mPref.getString(USER_DEVICE_ID, "");
    }

    public void setAppVersion(int appVersion) {
        mPref.edit().putInt(KEY_APP_VERSION, appVersion).apply();
    }

    public int getAppVersion() {
        // A result of -1 means no app version has been stored yet.
        return mPref.getInt(KEY_APP_VERSION, -1);
    }

    public void setHaveUnreadMessagesInNotification(boolean isHaveUnreadMessages) {
        mPref.edit().putBoolean(KEY_HAVE_UNREAD_MESSAGES_IN_NOTIFICATION, isHaveUnreadMessages).apply();
    }

    public boolean haveUnreadMessagesInNotification() {
        return mPref.getBoolean(KEY_HAVE_UNREAD_MESSAGES_IN_NOTIFICATION, false);
    }

    public void setUserCoutryCode(String countryCode) {
        mPref.edit().putString(KEY_USER_COUNTRY_CODE, countryCode).apply();
    }

    public String getUserCountryCode() {
        return mPref.getString(KEY_USER_COUNTRY_CODE, "");
    }

    public void setUserRegistered(boolean isUserRegistered) {
        mPref.edit().putBoolean(USER_REGISTERED, isUserRegistered).apply();
    }

    public boolean isUserRegistered() {
        return mPref.getBoolean(USER_REGISTERED, false);
    }

    public void setUserMsisdn(String msisdn) {
        mPref.edit().putString(KEY_USER_MSISDN, msisdn).apply();
    }

    public String getUserMsisdn() {
        return mPref.getString(KEY_USER_MSISDN, "");
    }

    public void setUserCredits(int credits) {
        mPref.edit().putInt(USER_CREDITS, credits).apply();
    }

    public int getUserCredits() {
        // Credits default to 0 when the key is absent.
        return mPref.getInt(USER_CREDITS, 0);
    }

    /**
     * Replaces the whole stored list; for example the list a, b is stored as
     * [{"msisdn":"a"},{"msisdn":"b"}], and an empty list is stored as [].
     */
    public void setBlockedUsers(ArrayList<String> blockedUsersList) {
        JSONArray jsonArray = new JSONArray();
        for(int i = 0; i < blockedUsersList.size(); i++) {
            JSONObject jsonObject = new JSONObject();
            // A JSONException for one entry skips just that entry; the rest are still added and
            // saved.
            try {
                jsonObject.put(JSON_MSISDN, blockedUsersList.get(i));
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mPref.edit().putString(BLOCKED_USERS, jsonArray.toString()).apply();
    }

    /**
     * Returns a new list each call, so changing it has no effect on storage until it is passed
     * back to setBlockedUsers.
     */
    public ArrayList<String> getBlockedUsers() {
        ArrayList<String> blockedUsers = new ArrayList<String>();
        String blockedUsersJson = mPref.getString(BLOCKED_USERS, "");
        // An absent or empty value yields an empty list without an attempt to parse it.
        if(blockedUsersJson != null && !blockedUsersJson.isEmpty()) {
            // The try wraps the whole loop, so an entry that is not an object or lacks msisdn
            // stops the read, and only the entries before it are returned.
            try {
                JSONArray blockedUsersJsonArray = new JSONArray(blockedUsersJson);
                for(int i = 0; i < blockedUsersJsonArray.length(); i++) {
                    JSONObject blockedUserJson = blockedUsersJsonArray.getJSONObject(i);
                    blockedUsers.add(blockedUserJson.getString(JSON_MSISDN));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return blockedUsers;
    }

    /**
     * Returns the stored JSON text unparsed, or an empty string when nothing was ever stored.
     */
    public String getBlockedUsersJson() {
        return mPref.getString(BLOCKED_USERS, "");
    }

    public void setRegistrationCompletedTimestamp(long timestamp) {
        mPref.edit().putLong(REGISTRATION_COMPLETED_TIMESTAMP, timestamp).apply();
    }

    public long getRegistrationCompletedTimestamp() {
        return mPref.getLong(REGISTRATION_COMPLETED_TIMESTAMP, 0);
    }

    /**
     * Each map entry becomes its own one-key object; for example {a=1, b=2} is stored as
     * [{"a":1},{"b":2}] in HashMap iteration order. Values must be non-null, because intValue() is
     * called on each one.
     */
    public void setPermissionsArrayList(HashMap<String,Integer> permissionsArrayList) {
        JSONArray jsonArray = new JSONArray();
        try {
            for (Map.Entry<String, Integer> entry : permissionsArrayList.entrySet()) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(entry.getKey(), entry.getValue().intValue());
                jsonArray.put(jsonObject);
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }
        mPref.edit().putString(PERMISSIONS_ARRAY_LIST, jsonArray.toString()).apply();
    }

    /**
     * Merges the keys of every stored object into one map, so a key repeated across objects keeps
     * the value from the later object. For example [{"a":1},{"a":3}] gives {a=3}.
     */
    public HashMap<String,Integer> getPermissionList() {
        HashMap<String, Integer> result = new HashMap<>();
        String resultJson = mPref.getString(PERMISSIONS_ARRAY_LIST, "");

        // Nothing is parsed when the value is empty, which is also the state that
        // resetPermissionArrayList leaves behind.
        if(!resultJson.isEmpty()) {
            try {
                JSONArray jsonArray = new JSONArray(resultJson);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject c = jsonArray.getJSONObject(i);
                    Iterator<String> itr = c.keys();
                    while (itr.hasNext()) {
                        String key = itr.next();
                        // getInt throws when a value cannot be read as an int, which ends parsing
                        // and returns only the entries read so far.
                        result.put(key, c.getInt(key));
                    }
                }
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public void resetPermissionArrayList() {
        // Stores an empty string rather than removing the key; getPermissionList treats that as an
        // empty map.
        mPref.edit().putString(PERMISSIONS_ARRAY_LIST, "").apply();
    }

    /**
     * Reads the current list, appends one event and rewrites the full array. Duplicates are kept,
     * so adding "x" to ["x"] stores ["x","x"].
     */
    public void setCampaignReceiverListArray(String eventType) {
        ArrayList<String> currentItemList = getCampaignReceiverListArray();
        currentItemList.add(eventType);
        // JSONArray built from the collection writes each string as an array element.
        JSONArray jsonArray = new JSONArray(currentItemList);
        mPref.edit().putString(CAMPAIGN_RECEIVER_LIST_ARRAY, jsonArray.toString()).apply();
    }

    public ArrayList<String> getCampaignReceiverListArray() {
        ArrayList<String> result = new ArrayList<>();
        String resultJson = mPref.getString(CAMPAIGN_RECEIVER_LIST_ARRAY, "");

        // An empty stored string, which is the state after a reset or before the first add, fails
        // to parse. The JSONException is caught and printed, and an empty list is returned.
        try {
            JSONArray jsonArray = new JSONArray(resultJson);
            if(jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Elements are returned as their text form, so a non-string element such as a
                    // number comes back as its string.
                    result.add(jsonArray.get(i).toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void resetCampaignReceiverList() {
        // Clears by storing an empty string; the next read returns an empty list through the
        // caught parse failure.
        mPref.edit().putString(CAMPAIGN_RECEIVER_LIST_ARRAY, "").apply();
    }

    public void setCallsDrawerItemPressed(boolean  pressed) {
        mPref.edit().putBoolean(CALLS_DRAWER_ITEM_PRESSED, pressed).apply();
    }

    public boolean isCallsDrawerItemPressed() {
        return mPref.getBoolean(CALLS_DRAWER_ITEM_PRESSED, false);
    }

    public void setSentTokenToServer(boolean sentTokenToServer) {
        mPref.edit().putBoolean(SENT_TOKEN_TO_SERVER, sentTokenToServer).apply();
    }

    public boolean wasTokenSentToServer() {
        return mPref.getBoolean(SENT_TOKEN_TO_SERVER, false);
    }

    public void setGcmToken(String gcmToken) {
        mPref.edit().putString(GCM_TOKEN, gcmToken).apply();
    }

    public String getGcmToken() {
        return mPref.getString(GCM_TOKEN, "");
    }

    /**
     * Appends without a duplicate check, so adding the same item twice stores it twice.
     */
    public void addReadNoticeItem(String item) {
        ArrayList<String> readNoticeList = getReadNoticeMap();
        readNoticeList.add(item);
        try {
            JSONArray jsonArray = new JSONArray(readNoticeList);
            mPref.edit().putString(READ_NOTICE_MAP, jsonArray.toString()).apply();
            Log.d("Preferences", item + " added to map");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first matching entry is removed; for example ["n","n"] becomes ["n"] after removing
     * "n". The list is rewritten even when the item was not present.
     */
    public void removeReadNoticeItem(String item) {
        ArrayList<String> readNoticeList = getReadNoticeMap();
        if(readNoticeList.contains(item)) {
            readNoticeList.remove(item);
        }

        try {
            JSONArray jsonArray = new JSONArray(readNoticeList);
            mPref.edit().putString(READ_NOTICE_MAP, jsonArray.toString()).apply();
            Log.d("Preferences", item + " removed from map");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the READ_NOTICE_MAP string array into a fresh list; an empty or malformed stored
     * value gives an empty list after the exception is printed.
     */
    public ArrayList<String> getReadNoticeMap() {
        ArrayList<String> result = new ArrayList<>();
        JSONArray jsonArray;
        try {
            // The default empty string is not valid JSON, so before the first add this always
            // takes the exception path and returns nothing.
            jsonArray = new JSONArray((mPref.getString(READ_NOTICE_MAP, "")));
            int len = jsonArray.length();
            if(len > 0) {
                for (int i = 0; i < len; i++) {
                    result.add(jsonArray.get(i).toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void setDisplayWidth(int width) {
        mPref.edit().putInt(DISPLAY_WIDTH, width).apply();
    }

    public int getDisplayWidth() {
        // Width and height default to 0 when never stored.
        return mPref.getInt(DISPLAY_WIDTH, 0);
    }

    public void setDisplayHeight(int height) {
        mPref.edit().putInt(DISPLAY_HEIGHT, height).apply();
    }

    public int getDisplayHeight() {
        return mPref.getInt(DISPLAY_HEIGHT, 0);
    }

    public boolean isOnGoingNativeCall() { return mPref.getBoolean(ONGOING_NATIVE_CALL, false); }

    public void setOnGoingNativeCall(boolean onGoingNativeCall) {
        mPref.edit().putBoolean(ONGOING_NATIVE_CALL, onGoingNativeCall).apply();
    }

    /**
     * The stored value wins once it is non-empty. Only an empty stored value is filled from
     * mCountryCallingCode, which is recomputed from the stored country code while still empty. If
     * that is also empty, an empty string is written and returned.
     */
    public String getUserCountryCallingCode() {
        String countryPrefix = mPref.getString(USER_COUNTRY_CALLING_CODE, "");
        if(countryPrefix.isEmpty()) {
            setupCountryCallingCode(mAppContext);
            // This write happens even when the cached code is still empty. In that case an empty
            // string is stored, and the next call repeats the lookup.
            mPref.edit().putString(USER_COUNTRY_CALLING_CODE, mCountryCallingCode).apply();
        }
        // Reads back from preferences instead of returning the cache. apply() has already updated
        // the in-memory map, so this returns either the value just written or the earlier stored
        // one.
        return mPref.getString(USER_COUNTRY_CALLING_CODE, "");
    }

    public void setSyncSetupCompleted(boolean didCompleteSetup) {
        mPref.edit().putBoolean(SYNC_SETUP_COMPLETED, didCompleteSetup).apply();
    }

    public boolean getSyncSetupComleted() {
        // Reports false until setSyncSetupCompleted(true) has been stored.
        return mPref.getBoolean(SYNC_SETUP_COMPLETED, false);
    }

    public void setLocaleDateFormat(String localeDateFormat) {
        mPref.edit().putString(LOCALE_DATE_FORMAT, localeDateFormat).apply();
    }
    /**
     * Falls back to the pattern M/d/y when no locale format has been saved.
     */
    public String getLocaleDateFormat() { return mPref.getString(LOCALE_DATE_FORMAT, "M/d/y"); }

    private PreferencesManager(Context context) {
        // Must run before setupCountryCallingCode below, which reads the stored country code
        // through mPref.
        mPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        mAppContext = context.getApplicationContext();
        // Uses the caller's context for the first lookup; a first launch with no stored country
        // code leaves the cache empty until a later getUserCountryCallingCode call.
        setupCountryCallingCode(context);
    }
}
