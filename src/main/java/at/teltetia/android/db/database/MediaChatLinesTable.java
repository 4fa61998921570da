/*
 * Defines the mediaChatlines table, which links a message id and a conversation id to a media URI
 * and a timestamp. All four columns are required.
 */
package at.teltetia.android.db.database;

import android.database.sqlite.SQLiteDatabase;

public class MediaChatLinesTable {
    // Database table
    public static final String TABLE_MEDIA_CHATLINES = "mediaChatlines";

    // Table columns
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_MESSAGE_ID = "messageId";
    public static final String COLUMN_CONVERSATION_ID = "conversationId";
    public static final String COLUMN_MEDIA_URI = "mediaUri";
    /**
     * The SQL column created from this constant is named timesatmp, so raw SQL must use that exact
     * spelling, while code that goes through this constant stays consistent with it.
     */
    public static final String COLUMN_TIMESTAMP = "timesatmp";

    // Database creation SQL statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_MEDIA_CHATLINES
            + "(" + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_MESSAGE_ID + " text not null, "
            + COLUMN_CONVERSATION_ID + " text not null, "
            + COLUMN_TIMESTAMP + " text not null, "
            + COLUMN_MEDIA_URI + " text not null);";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }
}
