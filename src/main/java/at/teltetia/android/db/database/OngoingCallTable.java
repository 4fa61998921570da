/*
 * Defines the ongoingCall table, which holds speaker, bluetooth and mute toggles together with the
 * contact id and number of a call.
 */
package at.teltetia.android.db.database;

import android.database.sqlite.SQLiteDatabase;

public class OngoingCallTable {

    // Database table
    public static final String TABLE_ONGOING_CALL = "ongoingCall";

    // Table columns
    public static final String COLUMN_ID = "_id";
    /**
     * speakerOn, bluetoothOn and muteOn default to 0 and contactId defaults to -1. A row inserted
     * with only contactNumber therefore starts with every toggle at 0 and contactId at -1.
     */
    public static final String COLUMN_SPEAKER_ON = "speakerOn";
    public static final String COLUMN_BLUETOOTH_ON = "bluetoothOn";
    public static final String COLUMN_MUTE_ON = "muteOn";
    public static final String COLUMN_CALL_CONTACT_ID = "contactId";
    /**
     * contactNumber is the only column with neither a default nor a not null rule, so it may be
     * NULL.
     */
    public static final String COLUMN_CONTACT_NUMBER = "contactNumber";

    // Database creation SQL statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_ONGOING_CALL
            + "(" + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_SPEAKER_ON + " integer default 0, "
            + COLUMN_BLUETOOTH_ON + " integer default 0, "
            + COLUMN_MUTE_ON + " integer default 0, "
            + COLUMN_CALL_CONTACT_ID + " integer default -1, "
            + COLUMN_CONTACT_NUMBER + " text);";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }
}
