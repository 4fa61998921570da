/*
 * Defines the blocked_users table: an autoincrement _id, a required blockedUserId and an optional
 * blockedMsisdn, with the constants that queries use to name them.
 */
package at.teltetia.android.db.database;

import android.database.sqlite.SQLiteDatabase;

public class BlockedUsersTable {

    // Database table
    public static final String TABLE_BLOCKED_USERS = "blocked_users";

    // Table columns
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_BLOCKED_USER_ID = "blockedUserId";
    /**
     * Neither column is declared unique, so the same user can be stored in more than one row.
     */
    public static final String COLUMN_BLOCKED_MSISDN = "blockedMsisdn";

    // Database creation SQL statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_BLOCKED_USERS + "(" + COLUMN_ID
            + " integer primary key autoincrement, " + COLUMN_BLOCKED_USER_ID
            + " text not null, " + COLUMN_BLOCKED_MSISDN + " text);";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }
}
