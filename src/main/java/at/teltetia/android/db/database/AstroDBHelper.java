/*
 * Opens the app's SQLite file astrochat.db at schema version 13. When the file does not exist yet,
 * it builds the schema by calling the static onCreate of eleven table classes.
 */
package at.teltetia.android.db.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AstroDBHelper extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper compares this number with the version stored in the file. A lower stored
     * number leads to a call to onUpgrade, after which the stored version becomes 13.
     */
    private static final int DATABASE_VERSION = 13;
    private static final String DATABASE_NAME = "astrochat.db";


    public AstroDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // SQLiteOpenHelper runs onCreate inside a transaction, so an SQLException from any of
        // these calls rolls back the tables created before it.
        ConversationsTable.onCreate(database);
        MessagesTable.onCreate(database);
        MediaChatLinesTable.onCreate(database);
        AstroContactsTable.onCreate(database);
        PhoneCallsTable.onCreate(database);
        PhoneCallAggregationsTable.onCreate(database);
        CallRatesTable.onCreate(database);
        TransactionsTable.onCreate(database);
        BlockedUsersTable.onCreate(database);
        OngoingCallTable.onCreate(database);
        GroupsTable.onCreate(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // No migrations are performed on upgrade
    }
}
