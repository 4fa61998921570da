/*
 * Holds the table name, column names and creation SQL for a table of contacts, each row keyed by
 * an autoincrement _id and kept unique by msisdn. Other code builds its queries from these public
 * constants, and AstroDBHelper.onCreate calls onCreate when the database file is first created.
 */
package at.teltetia.android.db.database;

import android.database.sqlite.SQLiteDatabase;

public class AstroContactsTable {
    // Database table
    public static final String TABLE_CONTACTS = "astroContactsTable";

    // Table columns
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_CONTACT_TYPE = "contactType";
    /**
     * Declared with COLLATE BINARY, so comparisons and ORDER BY on this column go byte by byte and
     * are case-sensitive: 'Zoe' sorts before 'anna' because 'Z' has a lower byte value than 'a'.
     */
    public static final String COLUMN_DISPLAY_NAME = "displayName";
    public static final String COLUMN_PHOTO_URI = "photoUri";
    public static final String COLUMN_CONTACT_NUMBER = "contactNumber";
    public static final String COLUMN_IS_ASTRO_USER = "isAstroUser";
    public static final String COLUMN_IS_NATIVE_CONTACT = "isNativeContact";
    public static final String COLUMN_CONTACT_ID = "contact_id";
    public static final String COLUMN_RAW_CONTACT_ID = "raw_contact_id";
    public static final String COLUMN_LAST_UPDATE = "lastUpdate";
    /**
     * msisdn is not null and UNIQUE with ON CONFLICT REPLACE. Inserting a row whose msisdn matches
     * a stored row deletes the old row and stores the new one under a fresh _id, so the table
     * keeps at most one row per msisdn.
     */
    public static final String COLUMN_MSISDN = "msisdn";
    public static final String COLUMN_CUSTOM_NAME = "customName";
    public static final String COLUMN_CONTACT_LOOKUP_KEY = "contactLookupKey";
    public static final String COLUMN_SMS_COST = "smsCost";
    /**
     * isDeleted and typingStatus default to 0 when an insert leaves them out, while the other flag
     * columns are stored as NULL.
     */
    public static final String COLUMN_MARKED_DELETED = "isDeleted";
    public static final String COLUMN_TYPING_STATUS = "typingStatus";

    // Database creation SQL statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_CONTACTS + "(" + COLUMN_ID
            + " integer primary key autoincrement, " + COLUMN_CONTACT_ID + " integer, "
            + COLUMN_RAW_CONTACT_ID + " text, " + COLUMN_CONTACT_TYPE + " text,"
            + COLUMN_CONTACT_NUMBER + " text not null, " + COLUMN_MSISDN + " text not null, "
            + COLUMN_DISPLAY_NAME + " binary COLLATE BINARY, " + COLUMN_CONTACT_LOOKUP_KEY + " text, "
            + COLUMN_CUSTOM_NAME + " text, " + COLUMN_PHOTO_URI + " text, "
            + COLUMN_IS_ASTRO_USER + " integer, " + COLUMN_IS_NATIVE_CONTACT
            + " integer, " + COLUMN_MARKED_DELETED + " integer DEFAULT 0, "
            + COLUMN_LAST_UPDATE + " text, " + COLUMN_SMS_COST + " integer, " + COLUMN_TYPING_STATUS + " INTEGER DEFAULT 0, UNIQUE ("
            + COLUMN_MSISDN + ") ON CONFLICT REPLACE);";

    /**
     * The statement has no IF NOT EXISTS, so running it on a database that already has the table
     * throws SQLException.
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

}
