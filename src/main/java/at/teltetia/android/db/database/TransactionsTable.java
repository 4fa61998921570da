/*
 * Defines the transactions table and its column names. Each row records one transaction with its
 * id, number type, recipient, credits, value, currency, status, offer name, country code, carrier
 * and timestamp.
 */
package at.teltetia.android.db.database;

import android.database.sqlite.SQLiteDatabase;

public class TransactionsTable {
    // Database table
    public static final String TABLE_TRANSACTIONS = "transactions";

    // Table columns
    public static final String COLUMN_ID = "_id";
    /**
     * COLUMN_TYPE names the SQL column numberType, the same name that CallRatesTable uses.
     */
    public static final String COLUMN_TYPE = "numberType";
    public static final String COLUMN_RECIPIENT = "recipient";
    /**
     * value is stored as text while credits is an integer, so SQL arithmetic on value depends on
     * SQLite converting the text to a number.
     */
    public static final String COLUMN_VALUE = "value";
    public static final String COLUMN_CREDITS = "credits";
    public static final String COLUMN_CURRENCY = "currency";
    public static final String COLUMN_TRANSACTION_STATUS = "transactionStatus";
    public static final String COLUMN_OFFER_NAME = "offerName";
    public static final String COLUMN_COUNTRY_CODE = "countryCode";
    public static final String COLUMN_CARRIER = "carrier";
    /**
     * timestamp is the only data column declared not null, so every insert must supply it.
     */
    public static final String COLUMN_TIMESTAMP = "timestamp";
    /**
     * transactionId is nullable and has no unique constraint, so the same id can appear in several
     * rows.
     */
    public static final String COLUMN_TRANSACTION_ID = "transactionId";

    // Database creation SQL statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_TRANSACTIONS + "(" + COLUMN_ID
            + " integer primary key autoincrement, " + COLUMN_TRANSACTION_ID + " text, "
            + COLUMN_TYPE + " text, " + COLUMN_RECIPIENT + " text, " + COLUMN_CREDITS
            + " integer, " + COLUMN_VALUE + " text"
            + ", " + COLUMN_TRANSACTION_STATUS + " text, " + COLUMN_OFFER_NAME + " text, "
            + COLUMN_COUNTRY_CODE + " text, " + COLUMN_CARRIER + " text, " + COLUMN_TIMESTAMP
            + " text not null, " + COLUMN_CURRENCY + " text" + ");";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }
}
