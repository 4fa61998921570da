/*
 * Defines the phoneCalls table and its column names. Each row is one call with its id, its
 * aggregation id, the called contact's msisdn and name, an optional duration, an optional incoming
 * flag and a required order timestamp.
 */
package at.teltetia.android.db.database;

import android.database.sqlite.SQLiteDatabase;

public class PhoneCallsTable {

    // Database table
    public static final String TABLE_PHONE_CALLS = "phoneCalls";

    // Table columns
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_PHONE_CALL_ID = "phoneCallId";
    /**
     * This is required text with no foreign key, so SQLite does not check it against the rows of
     * phoneCallsAggregations.
     */
    public static final String COLUMN_PHONE_CALL_AGGREGATION_ID = "phoneCallAggregationId";
    public static final String COLUMN_CALL_INCOMING = "callIncoming";
    public static final String COLUMN_CALLED_CONTACT_MSISDN = "calledContactMsisdn";
    public static final String COLUMN_CALLED_CONTACT_NAME = "calledContactName";
    /**
     * callDuration and callIncoming may be null, and every other data column is required.
     */
    public static final String COLUMN_CALL_DURATION = "callDuration";
    /**
     * orderTimestamp is stored as an integer, so ORDER BY orderTimestamp DESC sorts numerically
     * and puts 1000 before 999.
     */
    public static final String COLUMN_ORDER_TIMESTAMP = "orderTimestamp";

    // Database creation SQL statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_PHONE_CALLS
            + "(" + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_PHONE_CALL_ID + " text not null, "
            + COLUMN_PHONE_CALL_AGGREGATION_ID + " text not null, "
            + COLUMN_CALLED_CONTACT_MSISDN + " text not null, "
            + COLUMN_CALLED_CONTACT_NAME + " text not null, "
            + COLUMN_CALL_DURATION + " integer, "
            + COLUMN_CALL_INCOMING + " integer, "
            + COLUMN_ORDER_TIMESTAMP + " integer not null);";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }
}
