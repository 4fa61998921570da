/*
 * Defines the groups table and its column names. Each row holds a group id, a name, the admin's
 * msisdn, a creation time, an event pair and the participants, and every one of these is required.
 */
package at.teltetia.android.db.database;

import android.database.sqlite.SQLiteDatabase;

public class GroupsTable {

    // Database table
    public static final String TABLE_GROUPS = "groups";

    // Table columns
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_GROUP_ID = "groupId";
    public static final String COLUMN_GROUP_NAME = "groupName";
    public static final String COLUMN_ADMIN_MSISDN = "groupAdminMsisdn";
    /**
     * Participants are kept in a single text column, not a child table, so each group's value is
     * read and written as one string.
     */
    public static final String COLUMN_PARTICIPANTS = "groupParticipants";
    /**
     * groupCreatedAt is text, so ordering by it compares strings rather than numbers.
     */
    public static final String COLUMN_CREATED_AT = "groupCreatedAt";
    public static final String COLUMN_EVENT_PAIR = "groupEventPair";

    // Database creation SQL statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_GROUPS
            + "(" + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_GROUP_ID + " text not null, "
            + COLUMN_GROUP_NAME + " text not null, "
            + COLUMN_ADMIN_MSISDN + " text not null, "
            + COLUMN_CREATED_AT + " text not null, "
            + COLUMN_EVENT_PAIR + " text not null, "
            + COLUMN_PARTICIPANTS + " text not null);";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }
}
