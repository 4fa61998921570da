package at.teltetia.android.db.contentprovider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import at.teltetia.android.db.database.AstroDBHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class AstroChatContentProvider extends ContentProvider {

    /**
     * Used both to build every CONTENT_URI constant below and to register every path in
     * sURIMatcher, so a URI built from a constant always carries the authority the matcher
     * expects.
     */
    public static final String AUTHORITY = "at.teltetia.android.db.contentprovider.AstroChatContentProvider";

    /**
     * Each base path is a URI segment; the matcher registers every one as a table URI, and all but
     * ongoingCall and callRates also get a "/#" row form.
     */
    private static final String BASE_PATH_CONVERSATIONS = "conversations";
    private static final String BASE_PATH_MESSAGES = "messages";
    private static final String BASE_PATH_MEDIA_CHATLINES = "mediaChatlines";
    private static final String BASE_PATH_ASTRO_CONTACTS = "astroContactsTable";
    private static final String BASE_PATH_PHONE_CALLS = "phoneCalls";
    private static final String BASE_PATH_PHONE_CALL_AGGREGATIONS = "phoneCallsAggregations";
    private static final String BASE_PATH_CALL_RATES = "callRates";
    private static final String BASE_PATH_BLOCKED_USERS = "blocked_users";
    private static final String BASE_PATH_TRANSACTIONS = "transactions";
    private static final String BASE_PATH_ONGOING_CALL = "ongoingCall";
    private static final String BASE_PATH_GROUPS = "groups";

    /**
     * Table-level URIs that callers use to reach each table. query also compares a request against
     * them, after stripping any row id, to choose its table name.
     */
    public static final Uri CONTENT_URI_ONGOING_CALL = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH_ONGOING_CALL);
    public static final Uri CONTENT_URI_TRANSACTIONS = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH_TRANSACTIONS);
    public static final Uri CONTENT_URI_CONVERSATIONS = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH_CONVERSATIONS);
    public static final Uri CONTENT_URI_MESSAGES = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH_MESSAGES);
    public static final Uri CONTENT_URI_MEDIA_CHATLINES = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH_MEDIA_CHATLINES);
    public static final Uri CONTENT_URI_ASTRO_CONTACTS = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH_ASTRO_CONTACTS);
    public static final Uri CONTENT_URI_PHONE_CALLS = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH_PHONE_CALLS);
    public static final Uri CONTENT_URI_PHONE_CALL_AGGREGATIONS = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH_PHONE_CALL_AGGREGATIONS);
    public static final Uri CONTENT_URI_CALL_RATES = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH_CALL_RATES);
    public static final Uri CONTENT_URI_BLOCKED_USERS = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH_BLOCKED_USERS);
    public static final Uri CONTENT_URI_GROUPS = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH_GROUPS);

    /**
     * Match codes returned by sURIMatcher. Each table code is paired with a row code, except
     * CALL_RATES and ONGOING_CALL, which have no row form. The values only need to be distinct
     * from each other and from UriMatcher.NO_MATCH (-1), since they are used only as switch
     * labels.
     */
    private static final int CONVERSATIONS = 10;
    private static final int CONVERSATION_ID = 20;
    private static final int MESSAGES = 30;
    private static final int MESSAGES_ID = 40;
    private static final int PHONE_CALLS = 50;
    private static final int PHONE_CALL_ID = 60;
    private static final int MEDIA = 70;
    private static final int MEDIA_ID = 80;
    private static final int PHONE_CALL_AGGREGATIONS = 90;
    private static final int PHONE_CALL_AGGREGATION_ID = 100;
    private static final int ASTRO_CONTACTS = 110;
    private static final int ASTRO_CONTACTS_ID = 120;
    private static final int CALL_RATES = 130;
    private static final int BLOCKED_USERS = 140;
    private static final int BLOCKED_USERS_ID = 150;
    private static final int TRANSACTIONS = 160;
    private static final int TRANSACTION_ID = 170;
    private static final int ONGOING_CALL = 180;
    private static final int GROUPS = 190;
    private static final int GROUP_ID = 200;

    /**
     * query passes the caller's sortOrder through unchanged, so this order takes effect only when
     * a caller supplies it explicitly.
     */
    public static final String SORT_ORDER = "timestamp DESC";

    /**
     * Each *_PROJECTION lists the only column names checkColumns accepts in a query projection for
     * its table. A column that exists in the table but is not listed here still makes query throw
     * if it is requested by name.
     */
    public static final String[] ONGOING_CALL_PROJECTION = new String[]{
            "_id",
            "bluetoothOn",
            "speakerOn",
            "muteOn",
            "contactNumber",
            "contactId"
    };

    public static final String[] TRANSACTIONS_PROJECTION = new String[]{
            "_id",
            "transactionId",
            "numberType",
            "recipient",
            "credits",
            "currency",
            "timestamp",
            "value",
            "transactionStatus",
            "offerName",
            "countryCode",
            "carrier"
    };

    /**
     * Unlike the other lists, this one has no _id entry, so a projection that asks callRates for
     * _id is rejected by checkColumns.
     */
    public static final String[] CALL_RATES_PROJECTION = new String[]{
        "numberType",
        "rate",
        "countryCode",
        "destination"
    };

    public static final String[] PHONE_CALL_AGGREGATIONS_PROJECTION = new String[]{
            "_id",
            "calledContactMsisdn",
            "calledContactName",
            "conversationId",
            "orderTimestamp",
    };

    public static final String[] CONVERSATIONS_PROJECTION = new String[]{
            "_id",
            "conversationId",
            "conversationMembers",
            "conversationMembersName",
            "orderTimestamp",
            "typingStatus",
            "groupId",

    };

    public static final String[] PHONE_CALLS_PROJECTION = new String[]{
            "_id",
            "phoneCallId",
            "phoneCallAggregationId",
            "calledContactName",
            "calledContactMsisdn",
            "callDuration",
            "orderTimestamp",
            "callIncoming",

    };

    public static final String[] MEDIA_CHATLINE_PROJECTION = new String[]{
            "_id",
            "messageId",
            "conversationId",
            "timesatmp",
            "mediaUri",
    };

    public static final String[] MESSAGES_PROJECTION = new String[]{
            "_id",
            "conversationId",
            "messageId",
            "sinchId",
            "senderMsisdn",
            "incoming",
            "recipients",
            "messageType",
            "timestamp",
            "messageBody",
            "messageState",
            "mediaMessageLocalPathUri",
            "mediaMessageUrl",
            "mediaMessageUrlPreview",
            "mediaMessageDuration",
            "messageGroup",
    };

    public static final String[] ASTRO_CONTACTS_PROJECTION = new String[]{
            "_id",
            "contact_id",
            "msisdn",
            "displayName",
            "photoUri",
            "contactLookupKey",
            "isAstroUser",
            "isDeleted",
            "smsCost",
            "contactType",
            "customName",
            "contactNumber",
            "lastUpdate",
            "typingStatus",
    };

    public static final String[] BLOCKED_USERS_PROJECTION = new String[]{
            "_id",
            "blockedMsisdn",
    };

    public final static String[] GROUPS_PROJECTION = new String[] {
            "_id",
            "groupId",
            "groupParticipants",
            "groupName",
            "groupAdminMsisdn",
            "groupEventPair",
            "groupCreatedAt",
    };

    /**
     * Built once in the static block and only read afterwards. match returns NO_MATCH (-1) for any
     * URI that has no registered path, and every switch on it sends that value to its default
     * branch.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Created in onCreate and shared by every query, write and batch; each of them asks it for the
     * writable database.
     */
    private AstroDBHelper mDatabase;

    static {
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_CONVERSATIONS, CONVERSATIONS);
        // "#" matches only a segment made of digits, so conversations/12 gives CONVERSATION_ID
        // while conversations/abc gives NO_MATCH and is rejected by the operations.
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_CONVERSATIONS + "/#", CONVERSATION_ID);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_MESSAGES, MESSAGES);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_MESSAGES + "/#", MESSAGES_ID);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_MEDIA_CHATLINES, MEDIA);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_MEDIA_CHATLINES + "/#", MEDIA_ID);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_ASTRO_CONTACTS, ASTRO_CONTACTS);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_ASTRO_CONTACTS + "/#", ASTRO_CONTACTS_ID);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_PHONE_CALLS, PHONE_CALLS);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_PHONE_CALLS + "/#", PHONE_CALL_ID);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_PHONE_CALL_AGGREGATIONS, PHONE_CALL_AGGREGATIONS);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_PHONE_CALL_AGGREGATIONS + "/#", PHONE_CALL_AGGREGATION_ID);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_CALL_RATES, CALL_RATES);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_BLOCKED_USERS, BLOCKED_USERS);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_BLOCKED_USERS + "/#", BLOCKED_USERS_ID);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_TRANSACTIONS, TRANSACTIONS);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_TRANSACTIONS + "/#", TRANSACTION_ID);
        // Registered without a "/#" form, so the ongoingCall table can be reached only as a whole,
        // with the caller's selection choosing rows.
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_ONGOING_CALL, ONGOING_CALL);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_GROUPS, GROUPS);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_GROUPS + "/#", GROUP_ID);


    }




    @Override
    public boolean onCreate() {
        // Building the helper does not open the database; SQLiteOpenHelper opens it, and creates
        // or upgrades it if needed, on the first getWritableDatabase call made by one of the
        // operations.
        mDatabase = new AstroDBHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // With DISTINCT, fully identical result rows collapse into one. This matters only when the
        // projection leaves out a unique column such as _id, for example when asking callRates for
        // countryCode alone.
        queryBuilder.setDistinct(true);

        // Check if the caller has requested a column which does not exists
        checkColumns(uri, projection);

        int uriType = -1;
        String table = null;

        // The table is picked by comparing the uri, with any item id removed, with each
        // collection CONTENT_URI.
        Uri baseUri = uri.getPathSegments().size() > 1
                ? uri.buildUpon().path(uri.getPathSegments().get(0)).build() : uri;
        if (CONTENT_URI_CONVERSATIONS.compareTo(baseUri) == 0) {
            table = "conversations";
        } else if (CONTENT_URI_MESSAGES.compareTo(baseUri) == 0) {
            table = "messages";
        } else if (CONTENT_URI_MEDIA_CHATLINES.compareTo(baseUri) == 0) {
            table = "mediaChatlines";
        } else if (CONTENT_URI_PHONE_CALLS.compareTo(baseUri) == 0) {
            table = "phoneCalls";
        } else if (CONTENT_URI_PHONE_CALL_AGGREGATIONS.compareTo(baseUri) == 0) {
            table = "phoneCallsAggregations";
        } else if(CONTENT_URI_CALL_RATES.compareTo(baseUri) == 0) {
            table = "callRates";
        } else if(CONTENT_URI_BLOCKED_USERS.compareTo(baseUri) == 0) {
            table = "blocked_users";
        } else if(CONTENT_URI_TRANSACTIONS.compareTo(baseUri) == 0) {
            table = "transactions";
        } else if(CONTENT_URI_ONGOING_CALL.compareTo(baseUri) == 0) {
            table = "ongoingCall";
        } else if(CONTENT_URI_GROUPS.compareTo(baseUri) == 0) {
            table = "groups";
        } else {
            // Any base URI that matches no earlier constant lands here, astroContactsTable
            // included. A URI the matcher does not know still reaches the switch below and throws
            // there.
            table = "astroContactsTable";
        }

        queryBuilder.setTables(table);

        // The table is already set, so this switch only decides whether to restrict to a single
        // row. Table codes add nothing; row codes add an _id condition taken from the last path
        // segment.
        uriType = sURIMatcher.match(uri);
        switch(uriType) {
            case CONVERSATIONS: {
                break;
            }
            case CONVERSATION_ID: {
                // appendWhere is combined with the caller's selection by AND inside
                // SQLiteQueryBuilder. For example, conversations/5 with selection "typingStatus=1"
                // reads rows where _id=5 AND typingStatus=1.
                queryBuilder.appendWhere("_id=" +uri.getLastPathSegment());
                break;
            }
            case MESSAGES: {
                break;
            }
            case MESSAGES_ID: {
                queryBuilder.appendWhere("_id=" +uri.getLastPathSegment());
                break;
            }
            case PHONE_CALLS: {
                break;
            }
            case PHONE_CALL_ID: {
                queryBuilder.appendWhere("_id=" +uri.getLastPathSegment());
                break;
            }
            case PHONE_CALL_AGGREGATIONS: {
                break;
            }
            case PHONE_CALL_AGGREGATION_ID: {
                queryBuilder.appendWhere("_id=" +uri.getLastPathSegment());
                break;
            }
            case MEDIA: {
                break;
            }
            case MEDIA_ID: {
                queryBuilder.appendWhere("_id=" +uri.getLastPathSegment());
                break;
            }
            case ASTRO_CONTACTS: {
                break;
            }
            case CALL_RATES: {
                break;
            }
            case ASTRO_CONTACTS_ID: {
                queryBuilder.appendWhere("_id=" +uri.getLastPathSegment());
                break;
            }
            case BLOCKED_USERS: {
                break;
            }
            case BLOCKED_USERS_ID: {
                queryBuilder.appendWhere("_id=" +uri.getLastPathSegment());
                break;
            }
            case TRANSACTIONS: {
                break;
            }
            case TRANSACTION_ID: {
                queryBuilder.appendWhere("_id=" +uri.getLastPathSegment());
                break;
            }
            case ONGOING_CALL: {
                break;
            }
            case GROUPS: {
                break;
            }
            case GROUP_ID: {
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            }
            // Reached for NO_MATCH and for any code left out of the cases above, so such a URI
            // yields no cursor at all.
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // The writable handle is used even for reads; SQLiteOpenHelper returns the same open
        // database to every caller, which is the same one that applyBatch wraps in a transaction.
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        // A null projection is not checked and returns all of the table's columns. Group-by and
        // having are never used, and sortOrder is passed through unchanged.
        Cursor cursor = queryBuilder.query(db, projection, selection,
                selectionArgs, null, null, sortOrder);
        // insert, delete and update notify on their request URI, and this cursor listens on the
        // URI it was opened with, so a cursor opened on a table URI is told when rows under it
        // change.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Reports no MIME type for any URI, whether it names a table or a row.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only table codes are accepted here; a row URI such as messages/3 matches MESSAGES_ID,
        // which has no case, and throws.
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = mDatabase.getWritableDatabase();
        long id = 0;
        String path;
        switch (uriType) {
            case CONVERSATIONS:
                // CONFLICT_REPLACE means that when the new row clashes with an existing row on a
                // unique or primary key, the old row is deleted and the new one is stored. The
                // call returns the new rowid, or -1 if the insert fails.
                id = sqlDB.insertWithOnConflict("conversations", null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
                path = BASE_PATH_CONVERSATIONS;
                break;
            case MESSAGES:
                id = sqlDB.insertWithOnConflict("messages", null,
                        values,SQLiteDatabase.CONFLICT_REPLACE);
                path = BASE_PATH_MESSAGES;
                break;
            case PHONE_CALLS:
                id = sqlDB.insertWithOnConflict("phoneCalls", null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
                path = BASE_PATH_PHONE_CALLS;
                break;
            case PHONE_CALL_AGGREGATIONS:
                id = sqlDB.insertWithOnConflict("phoneCallsAggregations", null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
                path = BASE_PATH_PHONE_CALL_AGGREGATIONS;
                break;
            case MEDIA:
                id = sqlDB.insertWithOnConflict("mediaChatlines", null,
                        values,SQLiteDatabase.CONFLICT_REPLACE);
                path = BASE_PATH_MEDIA_CHATLINES;
                break;
            case ASTRO_CONTACTS:
                id = sqlDB.insertWithOnConflict("astroContactsTable", null,
                        values,SQLiteDatabase.CONFLICT_REPLACE);
                path = BASE_PATH_ASTRO_CONTACTS;
                break;
            case CALL_RATES:
                id = sqlDB.insertWithOnConflict("callRates", null,
                        values,SQLiteDatabase.CONFLICT_REPLACE);
                path = BASE_PATH_CALL_RATES;
                break;
            case BLOCKED_USERS:
                id = sqlDB.insertWithOnConflict("blocked_users", null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
                path = BASE_PATH_BLOCKED_USERS;
                break;
            case TRANSACTIONS:
                id = sqlDB.insertWithOnConflict("transactions", null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
                path = BASE_PATH_TRANSACTIONS;
                break;
            case ONGOING_CALL:
                id = sqlDB.insertWithOnConflict("ongoingCall", null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
                path = BASE_PATH_ONGOING_CALL;
                break;
            case GROUPS:
                id = sqlDB.insertWithOnConflict("groups", null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
                path = BASE_PATH_GROUPS;
                break;
            // Thrown before any write and before notifyChange, so an unknown URI leaves the
            // database unchanged and sends no notification.
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Sent on the request URI even when insertWithOnConflict returned -1.
        getContext().getContentResolver().notifyChange(uri, null);
        System.out.println("row inserted " + id);
        // The result is a content URI built from the base path and the new rowid. For example, id
        // 42 in messages ends in "messages/42". insertWithOnConflict returns -1 on failure, which
        // ends in "messages/-1".
        return Uri.parse("content://" + AUTHORITY + "/" + path + "/" + id);

    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Table codes hand the caller's selection to SQLiteDatabase.delete as is, so a null
        // selection deletes every row in the table. Row codes always restrict to the id taken from
        // the URI.
        int rowsDeleted = 0;
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = mDatabase.getWritableDatabase();
        String id;
        switch (uriType) {
            case CONVERSATIONS:
                rowsDeleted = sqlDB.delete("conversations", selection,
                        selectionArgs);
                break;
            case CONVERSATION_ID:
                 // The id comes from the last path segment, which the "/#" pattern has already
                 // limited to digits.
                 id = uri.getLastPathSegment();

                // With no selection, selectionArgs are dropped and null is passed, since the where
                // clause "_id=<id>" has no placeholders.
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete("conversations",
                            "_id" + "=" + id,
                            null);
                } else {
                    // The caller's clause is appended after " and ", and its "?" placeholders are
                    // bound from selectionArgs. For example, messages/7 with selection
                    // "messageState=?" and args {"2"} deletes where _id=7 and messageState=2.
                    rowsDeleted = sqlDB.delete("conversations",
                            "_id" + "=" + id
                                    + " and " + selection,
                            selectionArgs);
                }
                break;
            case MESSAGES:
                rowsDeleted = sqlDB.delete("messages", selection,
                        selectionArgs);
                break;
            case MESSAGES_ID:
                id = uri.getLastPathSegment();

                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete("messages",
                            "_id" + "=" + id,
                            null);
                } else {
                    rowsDeleted = sqlDB.delete("messages",
                            "_id" + "=" + id
                                    + " and " + selection,
                            selectionArgs);
                }
                break;
            case PHONE_CALLS:
                rowsDeleted = sqlDB.delete("phoneCalls", selection,
                        selectionArgs);
                break;
            case PHONE_CALL_ID:
                id = uri.getLastPathSegment();

                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete("phoneCalls",
                            "_id" + "=" + id,
                            null);
                } else {
                    rowsDeleted = sqlDB.delete("phoneCalls",
                            "_id" + "=" + id
                                    + " and " + selection,
                            selectionArgs);
                }
                break;
            case PHONE_CALL_AGGREGATIONS:
                rowsDeleted = sqlDB.delete("phoneCallsAggregations", selection,
                        selectionArgs);
                break;
            case PHONE_CALL_AGGREGATION_ID:
                id = uri.getLastPathSegment();

                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete("phoneCallsAggregations",
                            "_id" + "=" + id,
                            null);
                } else {
                    rowsDeleted = sqlDB.delete("phoneCallsAggregations",
                            "_id" + "=" + id
                                    + " and " + selection,
                            selectionArgs);
                }
                break;
            case MEDIA:
                rowsDeleted = sqlDB.delete("mediaChatlines", selection,
                        selectionArgs);
                break;
            case MEDIA_ID:
                id = uri.getLastPathSegment();

                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete("mediaChatlines",
                            "_id" + "=" + id,
                            null);
                } else {
                    rowsDeleted = sqlDB.delete("mediaChatlines",
                            "_id" + "=" + id
                                    + " and " + selection,
                            selectionArgs);
                }
                break;
            case ASTRO_CONTACTS:
                rowsDeleted = sqlDB.delete("astroContactsTable", selection,
                        selectionArgs);
                break;
            case ASTRO_CONTACTS_ID:
                id = uri.getLastPathSegment();

                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete("astroContactsTable",
                            "_id" + "=" + id,
                            null);
                } else {
                    rowsDeleted = sqlDB.delete("astroContactsTable",
                            "_id" + "=" + id
                                    + " and " + selection,
                            selectionArgs);
                }
                break;
            case CALL_RATES:
                // callRates has only a table URI, so removing particular rates depends entirely on
                // the caller's selection.
                rowsDeleted = sqlDB.delete("callRates", selection, selectionArgs);
                break;
            case BLOCKED_USERS:
                rowsDeleted = sqlDB.delete("blocked_users", selection, selectionArgs);
                break;
            case BLOCKED_USERS_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete("blocked_users", "_id" + "=" + id, null);
                } else {
                    rowsDeleted = sqlDB.delete("blocked_users", "_id" + "=" + id + " and " + selection, selectionArgs);
                }
                break;
            case TRANSACTIONS:
                rowsDeleted = sqlDB.delete("transactions", selection, selectionArgs);
                break;
            case TRANSACTION_ID:
                id = uri.getLastPathSegment();

                if(TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete("transactions", "_id" + "=" + id, null);
                } else {
                    rowsDeleted = sqlDB.delete("transactions", "_id" + "=" + id
                            + " and " + selection, selectionArgs);
                }
                break;
            // ongoingCall has no row form, so deleting one row needs a selection; a null selection
            // clears the table.
            case ONGOING_CALL:
                rowsDeleted = sqlDB.delete("ongoingCall", selection, selectionArgs);
                break;
            case GROUPS:
                rowsDeleted = sqlDB.delete("groups", selection, selectionArgs);
                break;
            case GROUP_ID:
                id = uri.getLastPathSegment();

                if(TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete("groups", "_id" + "=" + id, null);
                } else {
                    rowsDeleted = sqlDB.delete("groups", "_id" + "=" + id
                    + " and " + selection, selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Sent once per call, after the delete, whatever the number of rows removed, including
        // zero.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Follows the same layout as delete: table codes pass the caller's selection through, so a
        // null selection updates every row, while row codes put _id=<id> in front of any
        // selection.
        int rowsUpdated = 0;
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = mDatabase.getWritableDatabase();
        String id;
        switch (uriType) {
            case CONVERSATIONS:
                rowsUpdated = sqlDB.update("conversations",
                        values,
                        selection,
                        selectionArgs);
                break;
            case CONVERSATION_ID:
                id = uri.getLastPathSegment();

                // With an empty selection only the id condition is used. For example,
                // conversations/4 with values {typingStatus=1} updates the single row whose _id is
                // 4.
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("conversations",
                            values,
                            "_id" + "=" + id,
                            null);
                } else {
                    // For example, conversations/4 with selection "groupId=?" becomes the where
                    // clause "_id=4 and groupId=?", with groupId bound from selectionArgs.
                    rowsUpdated = sqlDB.update("conversations",
                            values,
                            "_id" + "=" + id
                                    + " and "
                                    + selection,
                            selectionArgs);
                }
                break;
            case MESSAGES:
                rowsUpdated = sqlDB.update("messages",
                        values,
                        selection,
                        selectionArgs);
                break;
            case MESSAGES_ID:
                id = uri.getLastPathSegment();

                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("messages",
                            values,
                            "_id" + "=" + id,
                            null);
                } else {
                    rowsUpdated = sqlDB.update("messages",
                            values,
                            "_id" + "=" + id
                                    + " and "
                                    + selection,
                            selectionArgs);
                }
                break;
            case PHONE_CALLS:
                rowsUpdated = sqlDB.update("phoneCalls",
                        values,
                        selection,
                        selectionArgs);
                break;
            case PHONE_CALL_ID:
                id = uri.getLastPathSegment();

                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("phoneCalls",
                            values,
                            "_id" + "=" + id,
                            null);
                } else {
                    rowsUpdated = sqlDB.update("phoneCalls",
                            values,
                            "_id" + "=" + id
                                    + " and "
                                    + selection,
                            selectionArgs);
                }
                break;
            case MEDIA:
                rowsUpdated = sqlDB.update("mediaChatlines",
                        values,
                        selection,
                        selectionArgs);
                break;
            case MEDIA_ID:
                id = uri.getLastPathSegment();

                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("mediaChatlines",
                            values,
                            "_id" + "=" + id,
                            null);
                } else {
                    rowsUpdated = sqlDB.update("mediaChatlines",
                            values,
                            "_id" + "=" + id
                                    + " and "
                                    + selection,
                            selectionArgs);
                }
                break;
            case ASTRO_CONTACTS:
                rowsUpdated = sqlDB.update("astroContactsTable",
                        values,
                        selection,
                        selectionArgs);
                break;
            case ASTRO_CONTACTS_ID:
                id = uri.getLastPathSegment();

                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("astroContactsTable",
                            values,
                            "_id" + "=" + id,
                            null);
                } else {
                    rowsUpdated = sqlDB.update("astroContactsTable",
                            values,
                            "_id" + "=" + id
                                    + " and "
                                    + selection,
                            selectionArgs);
                }
                break;
            case PHONE_CALL_AGGREGATIONS:
                rowsUpdated = sqlDB.update("phoneCallsAggregations",
                        values,
                        selection,
                        selectionArgs);
                break;
            case PHONE_CALL_AGGREGATION_ID:
                id = uri.getLastPathSegment();

                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("phoneCallsAggregations",
                            values,
                            "_id" + "=" + id,
                            null);
                } else {
                    rowsUpdated = sqlDB.update("phoneCallsAggregations",
                            values,
                            "_id" + "=" + id
                                    + " and "
                                    + selection,
                            selectionArgs);
                }
                break;
            case CALL_RATES:
                rowsUpdated = sqlDB.update("callRates", values, selection, selectionArgs);
                break;
            case BLOCKED_USERS:
                rowsUpdated = sqlDB.update("blocked_users", values, selection, selectionArgs);
                break;
            case BLOCKED_USERS_ID:
                id = uri.getLastPathSegment();

                if(TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("blocked_users", values, "_id" + "=" + id, null);
                } else {
                    rowsUpdated = sqlDB.update("blocked_users",
                            values,
                            "_id" + "=" + id + " and " + selection,
                            selectionArgs);
                }
                break;
            case TRANSACTIONS:
                rowsUpdated = sqlDB.update("transactions",
                        values,
                        selection,
                        selectionArgs);
                break;
            case TRANSACTION_ID:
                id = uri.getLastPathSegment();

                if(TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("transactions",
                            values,
                            "_id" + "=" + id,
                            null);
                } else {
                    rowsUpdated = sqlDB.update("transactions",
                            values,
                            "_id" + "=" + id + " and " + selection,
                            selectionArgs);
                }
                break;
            // ongoingCall is reached only through its table URI, so the caller's selection decides
            // which rows change.
            case ONGOING_CALL:
                rowsUpdated = sqlDB.update("ongoingCall",
                        values,
                        selection,
                        selectionArgs);
                break;
            case GROUPS:
                rowsUpdated = sqlDB.update("groups", values, selection, selectionArgs);
                break;
            case GROUP_ID:
                id = uri.getLastPathSegment();

                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("groups", values, "_id" + "=" + id, null);
                } else {
                    rowsUpdated = sqlDB.update("groups", values, "_id" + "=" + id
                    + " and " + selection, selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Sent before the method returns, even when no row matched and rowsUpdated is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        System.out.println("row updated " + uri);
        return rowsUpdated;
    }

    @Override
    public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // The results array is sized to the operation list up front; a successful run fills one
        // entry per operation, in list order.
        final int numOperations = operations.size();
        final ContentProviderResult[] results = new ContentProviderResult[numOperations];
        final SQLiteDatabase DB = mDatabase.getWritableDatabase();
        try {
            int i = 0;
            // The transaction is begun on the same database that insert, update and delete later
            // fetch from mDatabase, so each operation's statement runs inside it.
            DB.beginTransaction();
            for (ContentProviderOperation operation : operations) {
                // Each ContentProviderOperation calls back into this provider's insert, update or
                // delete. The results array is passed along so that later operations can reuse
                // values such as ids produced by earlier ones.
                results[i++] = operation.apply(this, results, i);
            }
            // Reached only when every operation has returned without throwing. If any operation
            // throws, this is skipped, and endTransaction rolls back every statement in the batch.
            DB.setTransactionSuccessful();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
            // Rethrown so the caller sees the failure; the finally block below still ends the
            // transaction first, with a rollback because it was never marked successful.
            throw e;
        } finally {
            // Runs on every path out of the try, including exceptions other than
            // OperationApplicationException. The transaction commits only if
            // setTransactionSuccessful was reached.
            DB.endTransaction();
        }
        return results;
    }

    private void checkColumns(Uri uri, String[] projection) {
        // A null projection skips the check entirely, and query then returns every column of the
        // table.
        if (projection != null) {
            // Duplicate names in the projection count once. For example, {"_id","foo"} on the
            // messages table gives the requested set {_id, foo}; foo is not in
            // MESSAGES_PROJECTION, so query throws.
            HashSet<String> requestedColumns = new HashSet<>(Arrays.asList(projection));
            HashSet<String> availableColumns = createAvailableColumnsHash(uri);
            // Check if all columns which are requested are available
            if (!availableColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException("Unknown columns in projection");
            }
        }
    }

    /**
     * The *_PROJECTION constants are the only list of allowed columns. The cases here are the
     * collection and item match codes.
     */
    private HashSet<String> createAvailableColumnsHash(Uri uri) {
        // Table and row codes for the same table share one column list. The value stays null for a
        // code that no case handles.
        HashSet<String> availableColumns = null;
        int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            case CONVERSATIONS:
            case CONVERSATION_ID:
                availableColumns = new HashSet<String>(Arrays.asList(CONVERSATIONS_PROJECTION));
                break;
            case MESSAGES:
            case MESSAGES_ID:
                availableColumns = new HashSet<String>(Arrays.asList(MESSAGES_PROJECTION));
                break;
            case PHONE_CALLS:
            case PHONE_CALL_ID:
                availableColumns = new HashSet<String>(Arrays.asList(PHONE_CALLS_PROJECTION));
                break;
            case PHONE_CALL_AGGREGATIONS:
            case PHONE_CALL_AGGREGATION_ID:
                availableColumns = new HashSet<String>(Arrays.asList(PHONE_CALL_AGGREGATIONS_PROJECTION));
                break;
            case MEDIA:
            case MEDIA_ID:
                availableColumns = new HashSet<String>(Arrays.asList(MEDIA_CHATLINE_PROJECTION));
                break;
            case ASTRO_CONTACTS:
            case ASTRO_CONTACTS_ID:
                availableColumns = new HashSet<String>(Arrays.asList(ASTRO_CONTACTS_PROJECTION));
                break;
            // Only the table code is listed because callRates has no row URI.
            case CALL_RATES:
                availableColumns = new HashSet<String>(Arrays.asList(CALL_RATES_PROJECTION));
                break;
            case BLOCKED_USERS:
            case BLOCKED_USERS_ID:
                availableColumns = new HashSet<String>(Arrays.asList(BLOCKED_USERS_PROJECTION));
                break;
            case TRANSACTIONS:
            case TRANSACTION_ID:
                availableColumns = new HashSet<String>(Arrays.asList(TRANSACTIONS_PROJECTION));
                break;
            // Only the table code is listed because ongoingCall has no row URI.
            case ONGOING_CALL:
                availableColumns = new HashSet<String>(Arrays.asList(ONGOING_CALL_PROJECTION));
                break;
            case GROUPS:
            case GROUP_ID:
                availableColumns = new HashSet<String>(Arrays.asList(GROUPS_PROJECTION));
                break;
        }
        // Returned as a fresh set on each call, so checkColumns cannot alter the shared
        // *_PROJECTION arrays through it.
        return availableColumns;
    }
}
