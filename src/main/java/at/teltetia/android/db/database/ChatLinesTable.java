/*
 * Defines the chatlines table and its column names. Each row is one chat line with its phone
 * number, sender, recipient, ids, type, text and timestamp, plus integer status flags.
 */
package at.teltetia.android.db.database;

import android.database.sqlite.SQLiteDatabase;

public class ChatLinesTable {
    // Database table
    public static final String TABLE_CHATLINES = "chatlines";

    // Table columns
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_PHONE_NUMBER = "phoneNumber";
    public static final String COLUMN_SENDER = "sender";
    public static final String COLUMN_CHAT_LINE_RECIPIENT = "chatLineRecipient";
    public static final String COLUMN_CHAT_LINE_ID = "chatLineId";
    /**
     * chatLineSinchId is the only id column besides _id that may be null. chatLineId is required.
     */
    public static final String COLUMN_CHAT_LINE_SINCH_ID = "chatLineSinchId";
    public static final String COLUMN_CHAT_LINE_TYPE = "chatLineType";
    public static final String COLUMN_CHAT_LINE = "chatline";
    /**
     * The delivered, read, sent and failedToDeliver flags are nullable integers with no default,
     * so a row inserted without them holds NULL rather than 0.
     */
    public static final String COLUMN_CHAT_LINE_DELIVERED = "chatLineDelivered";
    public static final String COLUMN_CHAT_LINE_FAILED_TO_DELIVER = "chatLineFailedToDeliver";
    public static final String COLUMN_CHAT_LINE_READ = "chatLineRead";
    public static final String COLUMN_CHAT_LINE_SENT = "chatLineSent";
    /**
     * timestamp is text not null, so ordering by it compares strings: '9' sorts after '10' unless
     * all values have the same fixed width.
     */
    public static final String COLUMN_TIMESTAMP = "timestamp";

    // Database creation SQL statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_CHATLINES + "(" + COLUMN_ID
            + " integer primary key autoincrement, " + COLUMN_PHONE_NUMBER
            + " text not null, " + COLUMN_SENDER + " text not null, "
            + COLUMN_CHAT_LINE_RECIPIENT + " text not null, "
            + COLUMN_CHAT_LINE_ID + " text not null, "
            + COLUMN_CHAT_LINE_SINCH_ID + " text, "
            + COLUMN_CHAT_LINE + " text not null, "
            + COLUMN_CHAT_LINE_TYPE + " text not null, "
            + COLUMN_CHAT_LINE_DELIVERED + " integer, " + COLUMN_CHAT_LINE_READ + " integer, "
            + COLUMN_CHAT_LINE_SENT + " integer, "
            + COLUMN_TIMESTAMP + " text not null,"
            + COLUMN_CHAT_LINE_FAILED_TO_DELIVER + " integer);";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }
}
