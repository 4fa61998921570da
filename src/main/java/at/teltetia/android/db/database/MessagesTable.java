/*
 * Defines the messages table and its column names. Each row is one message with its conversation,
 * ids, sender, recipients, type, timestamp, body and state, plus optional media fields and a group
 * value.
 */
package at.teltetia.android.db.database;

import android.database.sqlite.SQLiteDatabase;

public class MessagesTable {

    // Database table
    public static final String TABLE_MESSAGES = "messages";

    // Table columns
    public static final String COLUMN_ID = "_id";
    /**
     * conversationId is required text. It shares its name with columns in conversations and
     * mediaChatlines, but no foreign key ties them together.
     */
    public static final String COLUMN_CONVERSATION_ID = "conversationId";
    public static final String COLUMN_MESSAGE_ID = "messageId";
    public static final String COLUMN_SINCH_ID = "sinchId";
    public static final String COLUMN_SENDER_MSISDN = "senderMsisdn";
    /**
     * incoming is a nullable integer. SQLite has no boolean type, so flags like this are stored as
     * numbers such as 0 or 1.
     */
    public static final String COLUMN_INCOMING = "incoming";
    public static final String COLUMN_MESSAGE_TYPE = "messageType";
    public static final String COLUMN_RECIPIENTS = "recipients";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    /**
     * messageBody is not null, so even a media message must supply some value for it.
     */
    public static final String COLUMN_MESSAGE_BODY = "messageBody";
    /**
     * The three media columns and messageGroup may be null, so a plain text message can leave them
     * out.
     */
    public static final String COLUMN_MEDIA_MESSAGE_LOCAL_PATH_URI = "mediaMessageLocalPathUri";
    public static final String COLUMN_MEDIA_MESSAGE_URL = "mediaMessageUrl";
    public static final String COLUMN_MESSAGE_GROUP = "messageGroup";
    public static final String COLUMN_MEDIA_MESSAGE_URL_PREVIEW = "mediaMessageUrlPreview";
    /**
     * messageState is required text. SQLiteDatabase.insert reports a missing value as a failed
     * insert by returning -1.
     */
    public static final String COLUMN_MESSAGE_STATE = "messageState";
    public static final String COLUMN_MEDIA_MESSAGE_DURATION = "mediaMessageDuration";

    // Database creation SQL statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_MESSAGES
            + "(" + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_CONVERSATION_ID + " text not null, "
            + COLUMN_MESSAGE_ID + " text not null, "
            + COLUMN_SINCH_ID + " text, "
            + COLUMN_SENDER_MSISDN + " text not null, "
            + COLUMN_INCOMING + " integer, "
            + COLUMN_RECIPIENTS + " text not null, "
            + COLUMN_MESSAGE_TYPE + " text not null, "
            + COLUMN_TIMESTAMP + " text not null, "
            + COLUMN_MESSAGE_BODY + " text not null, "
            + COLUMN_MEDIA_MESSAGE_LOCAL_PATH_URI + " text, "
            + COLUMN_MEDIA_MESSAGE_URL + " text, "
            + COLUMN_MEDIA_MESSAGE_URL_PREVIEW + " text, "
            + COLUMN_MESSAGE_STATE + " text not null, "
            + COLUMN_MESSAGE_GROUP + " text, "
            + COLUMN_MEDIA_MESSAGE_DURATION + " integer);";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }
}
