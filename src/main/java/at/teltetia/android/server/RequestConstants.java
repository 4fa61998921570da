/*
 * Holds the shared key strings for request bodies, response fields and preference values used by
 * the server classes, such as the "url" key that MessagingParamsEncoder writes.
 */
package at.teltetia.android.server;

public class RequestConstants {
    public static final String DEVICE_ID = "device_id";

    public static final String NOTIFICATIONS_PREF = "notifications";
    public static final String DAILY_REWARDS_NOTIFICATION_ENABLED = "daily_rewards_notifications_enabled";
    public static final String BLOCKED_MSISDN = "blocked_msisdns";

    public static final String CREDITS = "credits";

    public static final String MSISDN = "msisdn";

    // Transaction history request/response tags
    public static final String TRANSACTIONS = "events";
    /**
     * TRANSACTIONS and TRANSACTION_EVENTS hold the same "events" key, so either name reads the
     * same field.
     */
    public static final String TRANSACTION_EVENTS = "events";
    public static final String TRANSACTION_DATE = "date";
    /**
     * The history request uses "numberType" for the type, while parsed transactions use TRANS_TYPE
     * ("type").
     */
    public static final String TRANSACTION_TYPE = "numberType";
    public static final String TRANSACTION_ID = "id";
    public static final String HISTORY_START_DATE = "since";

    // Transaction response constants
    public static final String TRANS_DATE = "date";
    public static final String TRANS_TYPE = "type";
    public static final String TRANS_CREDITS = "credits";
    /**
     * Prefix string for referrer values.
     */
    public static final String REFERRER_KEYWORD = "astrochat_";

    // History Multilevel params
    public static final String LEVEL1_PEOPLE = "people1";
    public static final String LEVEL1_CREDITS = "credits1";
    public static final String LEVEL2_PEOPLE = "people2";
    public static final String LEVEL2_CREDITS = "credits2";
    public static final String LEVEL3_PEOPLE = "people3";
    public static final String LEVEL3_CREDITS = "credits3";

    public static final String TOKEN = "token";
    public static final String NAME = "name";

    public static final String TOPUP_COUNTRY_CODE = "country_code";
    public static final String TOPUP_CURRENCY = "currency";
    public static final String TOPUP_VALUE = "value";
    public static final String TOPUP_CARRIER = "carrier";
    /**
     * MessagingParamsEncoder uses this key for a message's media URL, sending "" when the URL is
     * null.
     */
    public static final String URL = "url";
    public static final String ADWALL_TREE = "adw-tree";
    public static final String ADWALL_RETENTION = "adw-retention";


}
