/*
 * Defines the conversations table and its column names. Each row holds a conversation id, its
 * members and their names, an order timestamp, an optional typing status and a group id.
 */
package at.teltetia.android.db.database;

import android.database.sqlite.SQLiteDatabase;

public class ConversationsTable {

    // Database table
    public static final String TABLE_CONVERSATIONS = "conversations";

    // Table columns
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_CONVERSATION_ID = "conversationId";
    public static final String COLUMN_CONVERSATION_MEMBERS = "conversationMembers";
    public static final String COLUMN_CONVERSATION_MEMBERS_NAME = "conversationMembersName";
    /**
     * typingStatus is text in this table, while AstroContactsTable stores a column of the same
     * name as an integer with a default of 0.
     */
    public static final String COLUMN_TYPING_STATUS = "typingStatus";
    /**
     * orderTimestamp is integer not null, so ordering by it is numeric, and an insert that leaves
     * it out fails with a constraint error.
     */
    public static final String COLUMN_ORDER_TIMESTAMP = "orderTimestamp";
    /**
     * groupId is also not null, so every conversation row must carry a group id value.
     */
    public static final String COLUMN_GROUP_ID = "groupId";

    // Database creation SQL statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_CONVERSATIONS
            + "(" + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_CONVERSATION_ID + " text not null, "
            + COLUMN_CONVERSATION_MEMBERS + " text not null, "
            + COLUMN_CONVERSATION_MEMBERS_NAME + " text not null, "
            + COLUMN_ORDER_TIMESTAMP + " integer not null, "
            + COLUMN_TYPING_STATUS + " text, "
            + COLUMN_GROUP_ID + " text not null);";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }
}
