/*
 * Defines the smsCosts table, where each row pairs a required phoneNumber with an optional integer
 * cost.
 */
package at.teltetia.android.db.database;

import android.database.sqlite.SQLiteDatabase;

public class SmsCostsTable {
    // Database table
    public static final String TABLE_SMS_COSTS = "smsCosts";

    // Table columns
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_PHONE_NUMBER = "phoneNumber";
    /**
     * This COLUMN_SMS_COST names a column called cost, while the constant of the same name in
     * AstroContactsTable names smsCost.
     */
    public static final String COLUMN_SMS_COST = "cost";

    // Database creation SQL statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_SMS_COSTS
            + "(" + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_PHONE_NUMBER + " text not null, "
            + COLUMN_SMS_COST + " integer);";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }
}
