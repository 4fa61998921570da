/*
 * Defines the chats table, where each row pairs a required phoneNumber with an optional
 * latestChatlineId, along with the column names used to query it.
 */
package at.teltetia.android.db.database;

import android.database.sqlite.SQLiteDatabase;

public class ChatContactsTable {
    // Database table
    public static final String TABLE_CHATS = "chats";

    // Table columns
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_PHONE_NUMBER = "phoneNumber";
    /**
     * This is a plain integer with no foreign key, so SQLite does not check that the value matches
     * a row in chatlines.
     */
    public static final String COLUMN_LATEST_CHATLINE_ID = "latestChatlineId";
    // Database creation SQL statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_CHATS
            + "(" + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_PHONE_NUMBER + " text not null, "
            + COLUMN_LATEST_CHATLINE_ID
            + " integer);";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }
}
