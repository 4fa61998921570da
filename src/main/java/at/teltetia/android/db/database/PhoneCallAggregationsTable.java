/*
 * Defines the phoneCallsAggregations table, where each row groups calls with one contact under an
 * aggregation id, the contact's msisdn and name, and an order timestamp. All of these are
 * required.
 */
package at.teltetia.android.db.database;

import android.database.sqlite.SQLiteDatabase;

public class PhoneCallAggregationsTable {

    // Database table
    public static final String TABLE_PHONE_CALL_AGGREGATIONS = "phoneCallsAggregations";

    // Table columns
    public static final String COLUMN_ID = "_id";
    /**
     * This constant names the SQL column conversationId, while PhoneCallsTable stores its
     * reference to an aggregation in a column called phoneCallAggregationId.
     */
    public static final String COLLUMN_PHONE_CALL_AGGREGATION_ID = "conversationId";
    public static final String COLUMN_CALLED_CONTACT_MSISDN = "calledContactMsisdn";
    public static final String COLUMN_CALLED_CONTACT_NAME = "calledContactName";
    /**
     * orderTimestamp is integer not null, so rows sort numerically by it.
     */
    public static final String COLUMN_ORDER_TIMESTAMP = "orderTimestamp";

    // Database creation SQL statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_PHONE_CALL_AGGREGATIONS
            + "(" + COLUMN_ID + " integer primary key autoincrement, "
            + COLLUMN_PHONE_CALL_AGGREGATION_ID + " text not null, "
            + COLUMN_CALLED_CONTACT_MSISDN + " text not null, "
            + COLUMN_CALLED_CONTACT_NAME + " text not null, "
            + COLUMN_ORDER_TIMESTAMP + " integer not null);";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }
}
