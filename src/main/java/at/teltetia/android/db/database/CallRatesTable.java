/*
 * Defines the callRates table and its column names. Each row holds a countryCode, a destination, a
 * number type and an integer rate, and all four may be null.
 */
package at.teltetia.android.db.database;

import android.database.sqlite.SQLiteDatabase;

public class CallRatesTable {
    // Database table
    public static final String TABLE_CALL_RATES = "callRates";

    // Table columns
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_COUNTRY_CODE = "countryCode";
    public static final String COLUMN_DESTINATION = "destination";
    public static final String COLUMN_RATE = "rate";
    /**
     * The Java constant COLUMN_TYPE names the SQL column numberType, the same name that
     * TransactionsTable uses for its own COLUMN_TYPE.
     */
    public static final String COLUMN_TYPE = "numberType";

    // Database creation SQL statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_CALL_RATES + "(" + COLUMN_ID
            + " integer primary key autoincrement, " + COLUMN_COUNTRY_CODE
            + " text, " + COLUMN_RATE + " integer, "
            + COLUMN_DESTINATION + " text, " + COLUMN_TYPE + " text);";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }
}
