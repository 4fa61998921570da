/*
 * Turns app data objects into ContentValues rows and writes them through the app's
 * ContentProvider, covering the ongoing call, contacts, blocked users, conversations, groups,
 * phone calls, chat messages, media lines and call rates. Every method is static and stateless: it
 * builds a selection and values, then hands them to the ContentResolver, so the provider's URIs
 * and column names are the only contract shared between calls. Several writes keep two tables in
 * step: inserting a message or phone call also moves its conversation or aggregation's
 * orderTimestamp, and deleting a conversation also removes its messages, media lines and group
 * row. Multi-row deletes and flag changes are queued as ContentProviderOperations and sent in one
 * applyBatch call, and errors from those batches are printed, not passed to the caller.
 */
package at.teltetia.android.db.database;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import at.teltetia.android.data.CallRateInfo;
import at.teltetia.android.data.Contact;
import at.teltetia.android.data.Message;
import at.teltetia.android.data.OnGoingCall;
import at.teltetia.android.data.PhoneCall;
import at.teltetia.android.db.contentprovider.AstroChatContentProvider;
import at.teltetia.android.db.query.AstroQueries;
import at.teltetia.android.ui.dialog.ClearChatDialog;
import at.teltetia.android.util.DateTimeUtils;
import at.teltetia.android.util.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Static helpers only; no instance state, so callers may use these methods from any component that
 * holds a Context.
 */
public class AstroDBOperations {

    /**
     * Log tag shared by every method that writes to Logcat.
     */
    private static final String TAG = "AstroDBOperations";

    /**
     * Inserts the current call's toggle states and contact into the ongoing call table; only a
     * non-null result URI is logged, so a rejected insert passes silently.
     */
    public static void createOnGoingCall(final Context context, final OnGoingCall onGoingCall) {
        ContentValues values = new ContentValues();
        values.put("bluetoothOn", onGoingCall.isBluetoothOn());
        values.put("speakerOn", onGoingCall.isSpeakerOn());
        values.put("muteOn", onGoingCall.isMuteOn());
        values.put("contactId", onGoingCall.getContactId());
        values.put("contactNumber", onGoingCall.getContactNumber());
        final Uri returnUri = context.getContentResolver().insert(AstroChatContentProvider.CONTENT_URI_ONGOING_CALL, values);

        if (returnUri != null) {
            Log.i(TAG, "ROWS inserted " + returnUri.toString());
        }
    }

    /**
     * Writes the same five columns as createOnGoingCall, but with a null selection, so every row
     * in the ongoing call table receives these values.
     */
    public static void updateOngoingCall(Context context, final OnGoingCall onGoingCall) {
        ContentValues values = new ContentValues();
        values.put("bluetoothOn", onGoingCall.isBluetoothOn());
        values.put("speakerOn", onGoingCall.isSpeakerOn());
        values.put("muteOn", onGoingCall.isMuteOn());
        values.put("contactId", onGoingCall.getContactId());
        values.put("contactNumber", onGoingCall.getContactNumber());

        final int rows = context.getContentResolver().update(AstroChatContentProvider.CONTENT_URI_ONGOING_CALL, values, null, null);
        Log.i(TAG, "ROWS updated " + rows + "rows");

    }

    /**
     * The selection "1" is always true, so every ongoing call row is removed and the table is left
     * empty.
     */
    public static void deleteOngoingCall(final Context context) {
        int numRows = context.getContentResolver().delete(AstroChatContentProvider.CONTENT_URI_ONGOING_CALL,
                "1", null);

        Log.i(TAG, "ROWS deleted " + numRows + "rows");
    }

    /**
     * Adds one contact row; the optional columns below are written only when they carry a value,
     * so empty strings and a zero cost never reach the row.
     */
    public static void insertAstroContact(final Context context, final Contact contact) {

        final ContentValues values = new ContentValues();
        values.put("msisdn", contact.msisdn);
        values.put("contact_id", contact.contactId);
        values.put("displayName", contact.name);
        values.put("photoUri", contact.photoUri);
        values.put("contactLookupKey", contact.lookupKey);
        values.put("contactNumber", contact.contactNumber);


        if (contact.customName != null && !contact.customName.isEmpty())
            values.put("customName", contact.customName);


        if (contact.numberType != null && !contact.numberType.isEmpty())
            values.put("contactType", contact.numberType);

        values.put("isAstroUser", contact.isAstroUser);

        if (contact.lastUpdate != null && !contact.lastUpdate.isEmpty())
            values.put("lastUpdate", contact.lastUpdate);

        // A cost of 0 counts as absent, so a contact with a truly free SMS rate is stored without
        // the column.
        if (contact.smsCost != 0)
            values.put("smsCost", contact.smsCost);

        context.getContentResolver().insert(AstroChatContentProvider.CONTENT_URI_ASTRO_CONTACTS, values);
    }

    /**
     * Rewrites the contact row whose msisdn matches; unlike insertAstroContact, customName is
     * always written, so a null customName here clears the stored one.
     */
    public static void updateAstroContact(final Context context, final Contact contact) {

        String where = "msisdn=?";
        String[] arguments = {contact.msisdn};

        ContentValues values = new ContentValues();

        values.put("msisdn", contact.msisdn);

        // contact.name must not be null; when it is empty the contact number is shown instead, for
        // example name "" with number "+4312345" stores displayName "+4312345".
        String name = contact.name.isEmpty() ? contact.contactNumber : contact.name;
        values.put("displayName", name);

        values.put("photoUri", contact.photoUri);

        values.put("customName", contact.customName);
        values.put("contactNumber", contact.contactNumber);
        values.put("isAstroUser", contact.isAstroUser);

        values.put("contactLookupKey", contact.lookupKey);

        if (contact.numberType != null && !contact.numberType.isEmpty())
            values.put("contactType", contact.numberType);

        if (contact.lastUpdate != null && !contact.lastUpdate.isEmpty())
            values.put("lastUpdate", contact.lastUpdate);

        if (contact.smsCost != 0)
            values.put("smsCost", contact.smsCost);

        context.getContentResolver().update(AstroChatContentProvider.CONTENT_URI_ASTRO_CONTACTS, values, where, arguments);
    }

    /**
     * Clears the isDeleted flag for each given msisdn, undoing setAstroContactsDeleted; rows stay
     * in the table either way, only the flag changes.
     */
    public static void restoreAstroDeletedContact(final Context context, final String[] msisdn) {
        final ArrayList<ContentProviderOperation> mOperation = new ArrayList<>();

        // One update operation per msisdn is queued and all are sent in a single applyBatch call
        // below.
        for (int contactIndex = 0; contactIndex < msisdn.length; contactIndex++) {
            final String where = "msisdn=?";
            final String[] arguments = {msisdn[contactIndex]};

            final ContentValues values = new ContentValues();
            values.put("isDeleted", 0);

            mOperation.add(ContentProviderOperation.newUpdate(AstroChatContentProvider.CONTENT_URI_ASTRO_CONTACTS)
                    .withSelection(where, arguments)
                    .withValues(values)
                    .build());
        }

        // A RemoteException or OperationApplicationException is printed and swallowed, so the
        // caller cannot tell whether any flag was restored.
        try {
            context.getContentResolver().applyBatch("at.teltetia.android.db.contentprovider.AstroChatContentProvider", mOperation);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks each listed contact as deleted by setting isDeleted to 1 rather than removing the row,
     * so restoreAstroDeletedContact can bring it back.
     */
    public static void setAstroContactsDeleted(final Context context, final String[] msisdn) {
        final ArrayList<ContentProviderOperation> mOperation = new ArrayList<>();

        for (int contactIndex = 0; contactIndex < msisdn.length; contactIndex++) {
            final String where = "msisdn=?";
            final String[] arguments = {msisdn[contactIndex]};

            final ContentValues values = new ContentValues();
            values.put("isDeleted", 1);

            mOperation.add(ContentProviderOperation.newUpdate(AstroChatContentProvider.CONTENT_URI_ASTRO_CONTACTS)
                    .withSelection(where, arguments)
                    .withValues(values)
                    .build());
        }

        // Failures are printed and not rethrown; the method returns normally whether or not the
        // batch ran.
        try {
            context.getContentResolver().applyBatch("at.teltetia.android.db.contentprovider.AstroChatContentProvider", mOperation);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Partial update: only keys present in the Bundle are copied, so a Bundle holding just
     * "displayName" changes that one column of the row matched by the msisdn argument.
     */
    public static void updateAstroContact(final Context context, final Bundle contactAttributes, final String msisdn) {

        String where = "msisdn=?";

        String[] arguments = {msisdn};

        final ContentValues values = new ContentValues();

        // The Bundle's "msisdn" key is the new value to store, while the msisdn parameter selects
        // the row, so this can change a contact's key.
        if (contactAttributes.containsKey("msisdn"))
            values.put("msisdn", contactAttributes.getString("msisdn"));

        if (contactAttributes.containsKey("displayName"))
            values.put("displayName", contactAttributes.getString("displayName"));

        if (contactAttributes.containsKey("photoUri"))
            values.put("photoUri", contactAttributes.getString("photoUri"));

        if (contactAttributes.containsKey("customName"))
            values.put("customName", contactAttributes.getString("customName"));

        if (contactAttributes.containsKey("contactNumber"))
            values.put("contactNumber", contactAttributes.getString("contactNumber"));

        if (contactAttributes.containsKey("contactType"))
            values.put("contactType", contactAttributes.getString("contactType"));

        // isAstroUser must be stored in the Bundle as a boolean and smsCost as an int for these
        // getters to read the intended values.
        if (contactAttributes.containsKey("isAstroUser"))
            values.put("isAstroUser", contactAttributes.getBoolean("isAstroUser"));

        if (contactAttributes.containsKey("lastUpdate"))
            values.put("lastUpdate", contactAttributes.getString("lastUpdate"));

        if (contactAttributes.containsKey("smsCost"))
            values.put("smsCost", contactAttributes.getInt("smsCost"));

        context.getContentResolver().update(AstroChatContentProvider.CONTENT_URI_ASTRO_CONTACTS, values, where, arguments);
    }

    /**
     * Sets only lastUpdate for the matching msisdn, leaving every other contact column as it was.
     */
    public static void updateAstroContactLastSeen(final Context context, final String msisdn, final String dateAway) {

        String where = "msisdn=?";

        String[] arguments = {msisdn};

        final ContentValues values = new ContentValues();

        values.put("lastUpdate", dateAway);

        context.getContentResolver().update(AstroChatContentProvider.CONTENT_URI_ASTRO_CONTACTS, values, where, arguments);
    }

    /**
     * Stores the contact's name under blockedUserId and its msisdn under blockedMsisdn;
     * deleteblockUserFromDB later matches on blockedMsisdn.
     */
    public static void insertBlockedUserToDB(final Context context, final Contact blockedContact) {
        final ContentValues values = new ContentValues();
        values.put("blockedUserId", blockedContact.name);
        values.put("blockedMsisdn", blockedContact.msisdn);

        context.getContentResolver().insert(AstroChatContentProvider.CONTENT_URI_BLOCKED_USERS, values);
    }

    /**
     * Builds one placeholder per number and uses the array itself as the arguments, so the counts
     * stay equal when at least one number is given.
     */
    public static void deleteblockUserFromDB(final Context context, final String[] blockedMsisdn) {

        String where = "blockedMsisdn=?";

        // The loop starts at 1 because the first placeholder is already in the string; for three
        // numbers the selection reads "blockedMsisdn=? OR blockedMsisdn=? OR blockedMsisdn=?".
        for (int valueIndex = 1; valueIndex < blockedMsisdn.length; valueIndex++)
            where += " OR blockedMsisdn=?";

        context.getContentResolver().delete(AstroChatContentProvider.CONTENT_URI_BLOCKED_USERS, where, blockedMsisdn);
    }

    /**
     * Creates a one-to-one conversation row with an empty groupId; its orderTimestamp starts at
     * the creation time and is later moved forward by insertAstroMessageToDB.
     */
    public static void insertConversationToDB(final Context context, final String conversationId, final String conversationMembers, final String conversationMembersName) {
        final ContentValues values = new ContentValues();
        values.put("conversationId", conversationId);
        values.put("groupId", "");
        values.put("conversationMembers", conversationMembers);
        values.put("conversationMembersName", conversationMembersName);
        values.put("orderTimestamp", DateTimeUtils.getJavaScriptFriendlyDateString());

        Log.d(TAG, "inserted conversation with id: " + conversationId);
        context.getContentResolver().insert(AstroChatContentProvider.CONTENT_URI_CONVERSATIONS, values);
    }

    /**
     * A group conversation uses the group id both as conversationId and groupId, which lets
     * deleteConversationsByConversationId remove the matching group row with the same id.
     */
    public static void insertConversationGroupToDB(final Context context, final String groupId, final String groupName, final ArrayList<String> participants) {
        final ContentValues values = new ContentValues();
        values.put("conversationId", groupId);
        values.put("groupId", groupId);
        // ArrayList.toString gives a bracketed, comma-separated list, so participants "111" and
        // "222" are stored as "[111, 222]".
        values.put("conversationMembers", participants.toString());
        values.put("conversationMembersName", groupName);

        values.put("orderTimestamp", DateTimeUtils.getJavaScriptFriendlyDateString());


        Log.d(TAG, "inserted conversation with id: " + groupId);
        context.getContentResolver().insert(AstroChatContentProvider.CONTENT_URI_CONVERSATIONS, values);
    }

    /**
     * For each id, four deletes are queued: the conversation, its messages, its media lines and
     * the group row whose groupId equals that id, all sent in one batch.
     */
    public static void deleteConversationsByConversationId(final Context context, final String[] conversationId) {
        final ArrayList<ContentProviderOperation> mOperation = new ArrayList<>();

        for (int chatIndex = 0; chatIndex < conversationId.length; chatIndex++) {
            mOperation.add(ContentProviderOperation.newDelete(AstroChatContentProvider.CONTENT_URI_CONVERSATIONS)
                    .withSelection("conversationId=?", new String[]{conversationId[chatIndex]}).build());


            mOperation.add(ContentProviderOperation.newDelete(AstroChatContentProvider.CONTENT_URI_MESSAGES)
                    .withSelection("conversationId=?", new String[]{conversationId[chatIndex]}).build());


            mOperation.add(ContentProviderOperation.newDelete(AstroChatContentProvider.CONTENT_URI_MEDIA_CHATLINES)
                    .withSelection("conversationId=?", new String[]{conversationId[chatIndex]}).build());

            // Only group conversations have a groups row with this id; for one-to-one chats this
            // delete matches no rows.
            mOperation.add(ContentProviderOperation.newDelete(AstroChatContentProvider.CONTENT_URI_GROUPS)
                    .withSelection("groupId=?", new String[]{conversationId[chatIndex]}).build());
        }
        try {

            context.getContentResolver().applyBatch("at.teltetia.android.db.contentprovider.AstroChatContentProvider", mOperation);

        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches conversationMembers exactly against each msisdn, so only conversations whose member
     * string is that single number are removed; messages and media lines are not touched here.
     */
    public static void deleteConversationsBySenderMsisdn(final Context context, final String[] senderMsisdn) {
        final ArrayList<ContentProviderOperation> mOperation = new ArrayList<>();

        for (int chatIndex = 0; chatIndex < senderMsisdn.length; chatIndex++) {

            mOperation.add(ContentProviderOperation.newDelete(AstroChatContentProvider.CONTENT_URI_CONVERSATIONS)
                    .withSelection("conversationMembers=?", new String[]{senderMsisdn[chatIndex]}).build());

        }
        try {

            context.getContentResolver().applyBatch("at.teltetia.android.db.contentprovider.AstroChatContentProvider", mOperation);

        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the whole typing status of one conversation with the map serialized as JSON, for
     * example {"111":true,"222":false}.
     */
    public static void updateConversationTypingStatus(final Context context, final String conversationId, final HashMap<String, Boolean> typingStatuses) {
        final String where = "conversationId=?";
        final String[] arguments = {conversationId};

        JSONObject typingStatusJson = new JSONObject(typingStatuses);
        String typingStatusJsonTemp = typingStatusJson.toString();

        final ContentValues values = new ContentValues();
        values.put("typingStatus", typingStatusJsonTemp);
        context.getContentResolver().update(AstroChatContentProvider.CONTENT_URI_CONVERSATIONS, values, where, arguments);
    }

    /**
     * Inserts a group row keyed by the message's conversationId, taking the sender as admin and
     * the current time as creation time.
     */
    public static void insertGroupToDB(final Context context, final Message groupMessage) {
        final ContentValues values = new ContentValues();
        values.put("groupId", groupMessage.conversationId);
        values.put("groupAdminMsisdn", groupMessage.senderMsisdn);
        values.put("groupName", groupMessage.group.mGroupName);
        // Participants and event pairs are stored as JSON text; updateParticipantsInGroupDB
        // callers must supply the same format for the participants column.
        values.put("groupParticipants", JsonParser.groupMembersToJson(groupMessage.group.mParticipantsMsisdnList).toString());
        values.put("groupEventPair", JsonParser.groupEventToJson(groupMessage.group.mGroupEventPair).toString());
        values.put("groupCreatedAt", DateTimeUtils.getJavaScriptFriendlyDateString());

        Log.d(TAG, "inserted group with id: " + groupMessage.conversationId);
        context.getContentResolver().insert(AstroChatContentProvider.CONTENT_URI_GROUPS, values);
    }

    /**
     * Only group messages are written; any other message makes this a no-op.
     */
    public static void updateGroupToDB(final Context context, final Message groupMessage) {

        if (groupMessage.isGroupMessage()) {
            final String where = "groupId=?";
            // The row is found by group.mId but groupId is then set to conversationId, so the
            // row's key changes whenever those two ids differ.
            final String[] arguments = {groupMessage.group.mId};

            final ContentValues values = new ContentValues();
            values.put("groupId", groupMessage.conversationId);
            // Admin comes from the group object here, not from the sender as in insertGroupToDB,
            // and groupCreatedAt is left untouched.
            values.put("groupAdminMsisdn", groupMessage.group.mAdminMsisdn);
            values.put("groupName", groupMessage.group.mGroupName);
            values.put("groupParticipants", JsonParser.groupMembersToJson(groupMessage.group.mParticipantsMsisdnList).toString());
            values.put("groupEventPair", JsonParser.groupEventToJson(groupMessage.group.mGroupEventPair).toString());

            context.getContentResolver().update(AstroChatContentProvider.CONTENT_URI_GROUPS, values, where, arguments);
        }
    }

    /**
     * Overwrites the participants column with the given string as is; it is not parsed or checked
     * here.
     */
    public static void updateParticipantsInGroupDB(final Context context, final String conversationId, final String groupParticipants) {
        String where = "groupId=?";
        String[] arguments = {conversationId};

        final ContentValues values = new ContentValues();
        values.put("groupParticipants", groupParticipants);

        context.getContentResolver().update(AstroChatContentProvider.CONTENT_URI_GROUPS, values, where, arguments);
    }

    /**
     * Sets only the admin column of the group whose groupId equals conversationId.
     */
    public static void updateAdminInGroupDB(final Context context, final String conversationId, final String groupAdmin) {
        String where = "groupId=?";
        String[] arguments = {conversationId};

        final ContentValues values = new ContentValues();
        values.put("groupAdminMsisdn", groupAdmin);

        context.getContentResolver().update(AstroChatContentProvider.CONTENT_URI_GROUPS, values, where, arguments);
    }

    /**
     * Sets only the name column of the group whose groupId equals conversationId.
     */
    public static void updateGroupNameDB(final Context context, final String conversationId, final String groupName) {
        String where = "groupId=?";
        String[] arguments = {conversationId};

        final ContentValues values = new ContentValues();
        values.put("groupName", groupName);

        context.getContentResolver().update(AstroChatContentProvider.CONTENT_URI_GROUPS, values, where, arguments);
    }

    //region PhoneCallFunctions
    public static void insertPhoneCallAggregationToDB(final Context context, final String phoneCallAggregationId, final String contactMsisdn, final String contactName) {
        // Creates the per-contact call history row; its id goes into the conversationId column,
        // which insertPhoneCallToDB and deletePhoneCallAggregationById both select on.
        final ContentValues values = new ContentValues();
        values.put("conversationId", phoneCallAggregationId);
        values.put("calledContactMsisdn", contactMsisdn);
        values.put("calledContactName", contactName);
        values.put("orderTimestamp", DateTimeUtils.getJavaScriptFriendlyDateString());

        context.getContentResolver().insert(AstroChatContentProvider.CONTENT_URI_PHONE_CALL_AGGREGATIONS, values);
    }

    /**
     * Inserts one call, then moves its aggregation's orderTimestamp to the call time; the
     * aggregation row must already exist, otherwise the update matches zero rows.
     */
    public static void insertPhoneCallToDB(final Context context, final PhoneCall phoneCall) {
        final ContentValues values = new ContentValues();
        values.put("phoneCallId", phoneCall.id);
        values.put("phoneCallAggregationId", phoneCall.phoneCallAggregationId);

        values.put("calledContactMsisdn", phoneCall.contactMsisdn);
        values.put("calledContactName", phoneCall.contactName);

        values.put("callDuration", phoneCall.duration);
        values.put("orderTimestamp", phoneCall.timestamp);

        values.put("callIncoming", phoneCall.incoming);

        context.getContentResolver().insert(AstroChatContentProvider.CONTENT_URI_PHONE_CALLS, values);

        // The same ContentValues is reused, so it is cleared first to keep the call columns out of
        // the aggregation update.
        values.clear();

        values.put("orderTimestamp", phoneCall.timestamp);

        final String where = "conversationId=?";
        final String[] arguments = {phoneCall.phoneCallAggregationId};

        final int rowsUpdated = context.getContentResolver().update(AstroChatContentProvider.CONTENT_URI_PHONE_CALL_AGGREGATIONS, values, where, arguments);

        // The logged number is the count of aggregation rows updated, not of calls inserted.
        Log.d(TAG, "ROWS inserted  in PhoneCallsTable " + rowsUpdated);
    }

    /**
     * Same OR-chain as deleteblockUserFromDB: one placeholder per id, with the id array used
     * directly as the arguments.
     */
    public static void deletePhoneCallValuesFromDB(final Context context, final String[] messageId) {
        String where = "phoneCallId=?";

        for (int valueIndex = 1; valueIndex < messageId.length; valueIndex++)
            where += " OR phoneCallId=?";

        context.getContentResolver().delete(AstroChatContentProvider.CONTENT_URI_PHONE_CALLS, where, messageId);
    }

    /**
     * All aggregation deletes are queued first, then the deletes of the calls that point to each
     * aggregation, and the whole list goes out in one applyBatch.
     */
    public static void deletePhoneCallAggregationById(final Context context, final String[] phoneCallAggregationId) {
        final ArrayList<ContentProviderOperation> mOperation = new ArrayList<>();

        for (int chatIndex = 0; chatIndex < phoneCallAggregationId.length; chatIndex++) {
            mOperation.add(ContentProviderOperation.newDelete(AstroChatContentProvider.CONTENT_URI_PHONE_CALL_AGGREGATIONS)
                    .withSelection("conversationId=?", new String[]{phoneCallAggregationId[chatIndex]}).build());
        }

        for (int callIndex = 0; callIndex < phoneCallAggregationId.length; callIndex++) {
            mOperation.add(ContentProviderOperation.newDelete(AstroChatContentProvider.CONTENT_URI_PHONE_CALLS)
                    .withSelection("phoneCallAggregationId=?", new String[]{phoneCallAggregationId[callIndex]}).build());
        }
        try {

            context.getContentResolver().applyBatch("at.teltetia.android.db.contentprovider.AstroChatContentProvider", mOperation);

        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }
    //endregion

    //region AstroMessagesFunctions
    public static void insertAstroMessageToDB(final Context context, final Message message, final String conversationId) {
        // Inserts the message, moves its conversation's orderTimestamp to the message time, and
        // for media messages also writes a media line.
        final ContentValues values = new ContentValues();
        values.put("conversationId", conversationId);
        values.put("messageId", message.id);
        values.put("senderMsisdn", message.senderMsisdn);
        values.put("messageBody", message.text);
        // Explicit recipients win; when they are null or empty the group's participant list is
        // stored instead, so a message with no recipients must carry a group.
        if (message.recipientMsisdn != null && !message.recipientMsisdn.isEmpty()) {
            values.put("recipients", message.recipientMsisdn.toString());
        } else {
            values.put("recipients", message.group.mParticipantsMsisdnList.toString());
        }
        values.put("messageType", message.type);
        values.put("messageState", message.messageStatus);
        values.put("timestamp", message.timestamp);
        values.put("incoming", message.incoming);
        values.put("mediaMessageUrl", message.url);
        values.put("mediaMessageUrlPreview", message.previewUrl);
        values.put("mediaMessageLocalPathUri", message.localPathUri);
        values.put("mediaMessageDuration", message.duration);

        // Only group messages carry the serialized group; other messages leave messageGroup unset.
        if (message.isGroupMessage()) {
            values.put("messageGroup",
                    message.group.toJson().toString());
        }

        context.getContentResolver().insert(AstroChatContentProvider.CONTENT_URI_MESSAGES, values);

        values.clear();

        values.put("orderTimestamp", message.timestamp);

        final String where = "conversationId=?";
        // The conversation is selected by message.conversationId, not by the conversationId
        // parameter used for the inserted rows, so callers must keep the two equal for the order
        // to follow.
        final String[] arguments = {message.conversationId};

        context.getContentResolver().update(AstroChatContentProvider.CONTENT_URI_CONVERSATIONS, values, where, arguments);

        if (message.isMedia()) {
            values.clear();

            values.put("conversationId", conversationId);
            values.put("messageId", message.id);
            values.put("mediaUri", message.localPathUri);
            values.put("timesatmp", message.timestamp);

            // Update first and insert only when no media line matched, so re-inserting the same
            // message keeps one media line per messageId.
            int updatedRows = context.getContentResolver().update(AstroChatContentProvider.CONTENT_URI_MEDIA_CHATLINES, values, "messageId=?", new String[]{message.id});

            // no existing media line for this message yet
            if (updatedRows == 0)
                context.getContentResolver().insert(AstroChatContentProvider.CONTENT_URI_MEDIA_CHATLINES, values);
        }
    }

    /**
     * Sets both the full and preview URLs of a media message once they are known, matched by
     * messageId.
     */
    public static void updateAstroMediaMessageWithUrl(final Context context, final String messageId, final String mediaMessageUrl, final String mediaMessageUrlPreview) {
        final ContentValues values = new ContentValues();
        values.put("mediaMessageUrl", mediaMessageUrl);
        values.put("mediaMessageUrlPreview", mediaMessageUrlPreview);

        final String where = "messageId=?";
        final String[] argumentValue = {messageId};

        context.getContentResolver().update(AstroChatContentProvider.CONTENT_URI_MESSAGES, values, where, argumentValue);
    }

    /**
     * Audio messages get only the main URL; the preview column is left as it was.
     */
    public static void updateAstroAudioMessageWithUrl(final Context context, final String messageId, final String mediaMessageUrl) {
        final ContentValues values = new ContentValues();
        values.put("mediaMessageUrl", mediaMessageUrl);

        final String where = "messageId=?";
        final String[] argumentValue = {messageId};

        context.getContentResolver().update(AstroChatContentProvider.CONTENT_URI_MESSAGES, values, where, argumentValue);
    }

    /**
     * Sets the local file URI on the message row only; unlike updateAstroMediaMessageWithURI, the
     * media line table is not touched.
     */
    public static void updateAstroPdfMessageWithUri(Context context, String messageId, String fileUri) {
        final ContentValues values = new ContentValues();
        values.put("mediaMessageLocalPathUri", fileUri);

        final String where = "messageId=?";
        final String[] argumentValue = {messageId};

        context.getContentResolver().update(AstroChatContentProvider.CONTENT_URI_MESSAGES, values, where, argumentValue);
    }

    /**
     * Sets the remote file URL on the message row, matched by messageId.
     */
    public static void updateAstroPdfMessageWithUrl(Context context, String messageId, String fileUrl) {
        final ContentValues values = new ContentValues();
        values.put("mediaMessageUrl", fileUrl);

        final String where = "messageId=?";
        final String[] argumentValue = {messageId};

        context.getContentResolver().update(AstroChatContentProvider.CONTENT_URI_MESSAGES, values, where, argumentValue);
    }

    /**
     * Writes the local path to both the message row and its media line so the two tables agree; if
     * no media line exists that second update changes nothing.
     */
    public static void updateAstroMediaMessageWithURI(final Context context, final String messageId, final String localPath) {

        final ContentValues values = new ContentValues();
        values.put("mediaMessageLocalPathUri", localPath);

        final String where = "messageId=?";
        final String[] argumentValue = {messageId};

        context.getContentResolver().update(AstroChatContentProvider.CONTENT_URI_MESSAGES, values, where, argumentValue);

        // Clears the values so only mediaUri goes to the media lines table, whose column names
        // differ from the messages table.
        values.clear();
        values.put("mediaUri", localPath);
        context.getContentResolver().update(AstroChatContentProvider.CONTENT_URI_MEDIA_CHATLINES, values, "messageId=?", argumentValue);

    }

    /**
     * Same two-table update as updateAstroMediaMessageWithURI, used for audio messages.
     */
    public static void updateAstroAudioMessageWithURI(final Context context, final String messageId, final String localPath) {

        final ContentValues values = new ContentValues();
        values.put("mediaMessageLocalPathUri", localPath);

        final String where = "messageId=?";
        final String[] argumentValue = {messageId};

        context.getContentResolver().update(AstroChatContentProvider.CONTENT_URI_MESSAGES, values, where, argumentValue);

        values.clear();
        values.put("mediaUri", localPath);
        context.getContentResolver().update(AstroChatContentProvider.CONTENT_URI_MEDIA_CHATLINES, values, "messageId=?", argumentValue);

    }

    /**
     * Stores the enum's name, for example a state constant named SENT is saved as the text "SENT".
     */
    public static void updateAstroMessageStatus(final Context context, final String messageId, final Message.MessageState messageStatus) {
        try {
            final ContentValues values = new ContentValues();
            values.put("messageState", messageStatus.name());

            final String where = "messageId=?";
            final String[] argumentValue = {messageId};

            context.getContentResolver().update(AstroChatContentProvider.CONTENT_URI_MESSAGES, values, where, argumentValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Two deletes per message id, one for the message and one for its media line, all sent in a
     * single batch.
     */
    public static void deleteChatLineValuesFromDB(final Context context, final String[] messageId) {
        final ArrayList<ContentProviderOperation> mOperation = new ArrayList<>();

        for (int chatIndex = 0; chatIndex < messageId.length; chatIndex++) {
            mOperation.add(ContentProviderOperation.newDelete(AstroChatContentProvider.CONTENT_URI_MESSAGES)
                    .withSelection("messageId=?", new String[]{messageId[chatIndex]}).build());

            mOperation.add(ContentProviderOperation.newDelete(AstroChatContentProvider.CONTENT_URI_MEDIA_CHATLINES)
                    .withSelection("messageId=?", new String[]{messageId[chatIndex]}).build());
        }

        try {

            context.getContentResolver().applyBatch("at.teltetia.android.db.contentprovider.AstroChatContentProvider", mOperation);

        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the sinchId and replaces the message's timestamp; the conversation's orderTimestamp
     * is not moved to match.
     */
    public static void updateChatLineWithSinchId(final Context context, final String messageId, final String timestamp, final String sinchId) {
        final ContentValues values = new ContentValues();
        values.put("sinchId", sinchId);
        values.put("timestamp", timestamp);

        final String where = "messageId=?";
        final String[] argumentValue = {messageId};

        context.getContentResolver().update(AstroChatContentProvider.CONTENT_URI_MESSAGES, values, where, argumentValue);
    }

    /**
     * Maps the chosen period to a cutoff of 10, 30 or 90 days before now; any other period leaves
     * the cutoff null and nothing is deleted.
     */
    public static void deleteChatMessagesFromDB(final Context context, final String conversationId, final ClearChatDialog.ChatClearPeriod chatClearPeriod) {
        String finalDate = null;

        if (chatClearPeriod == ClearChatDialog.ChatClearPeriod.OLDER_THAN_TEN_DAYS) {
            finalDate = DateTimeUtils.getCalculatedDateFriendlyDateString(-10);

        } else if (chatClearPeriod == ClearChatDialog.ChatClearPeriod.OLDER_THAN_THIRTY_DAYS) {
            finalDate = DateTimeUtils.getCalculatedDateFriendlyDateString(-30);

        } else if (chatClearPeriod == ClearChatDialog.ChatClearPeriod.OLDER_THAN_THREE_MONTHS) {
            finalDate = DateTimeUtils.getCalculatedDateFriendlyDateString(-90);
        }

        if (finalDate != null) {
            // Deletes messages whose stored timestamp is at or before the cutoff, so both must use
            // the same text form for the comparison to hold; media lines are left in place.
            String where = "conversationId=? AND timestamp<=?";

            String[] arguments = {conversationId, finalDate};

            context.getContentResolver().delete(AstroChatContentProvider.CONTENT_URI_MESSAGES, where, arguments);
        }
    }
    //endregion

    public static void upsertCallRate(Context context, CallRateInfo callRateInfo) {
        // Upserts one rate keyed by country code and number type: an existing record is updated,
        // otherwise a new row is inserted.
        final ContentValues values = new ContentValues();
        values.put("countryCode", callRateInfo.country);
        values.put("rate", callRateInfo.rate);
        values.put("numberType", callRateInfo.type);

        // The existence check and the write are two separate provider calls with no batch between
        // them.
        if (AstroQueries.callRateRecordExists(context, callRateInfo.country, callRateInfo.type)) {
            final String[] arguments = {callRateInfo.country, callRateInfo.type};
            int rowsUpdated = context.getContentResolver().update(AstroChatContentProvider.CONTENT_URI_CALL_RATES, values, "countryCode =? AND numberType=?", arguments);
            Log.d(TAG, "updated call rates" + rowsUpdated);
        } else {
            context.getContentResolver().insert(AstroChatContentProvider.CONTENT_URI_CALL_RATES, values);
        }
    }
}
