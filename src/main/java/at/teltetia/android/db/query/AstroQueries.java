/*
 * Static helpers that query content providers and turn the resulting cursor rows into the app's
 * model objects. Some queries go to the app's own provider (contacts, messages, conversations,
 * groups, call rates, phone calls, blocked users, transactions), and others go to the platform
 * Contacts and MediaStore providers. Each public query method opens a cursor, reads it, closes it,
 * and hands every row to one of the shared parse methods. Existence checks return true when the
 * row count is above zero. Lookups by id, number or name walk every matching row and keep the last
 * one parsed. getCallRateInfo combines the stored call rate for a destination with the user's
 * credit balance from PreferencesManager.
 */
package at.teltetia.android.db.query;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;

import at.teltetia.android.R;
import at.teltetia.android.application.PreferencesManager;
import at.teltetia.android.data.CallRateInfo;
import at.teltetia.android.data.Contact;
import at.teltetia.android.data.Conversation;
import at.teltetia.android.data.Group;
import at.teltetia.android.data.Message;
import at.teltetia.android.data.OnGoingCall;
import at.teltetia.android.data.PhoneCall;
import at.teltetia.android.data.PhoneCallAggregation;
import at.teltetia.android.data.PhoneNumber;
import at.teltetia.android.data.SharedContact;
import at.teltetia.android.data.SharedContactData;
import at.teltetia.android.data.utils.ModelsUtils;
import at.teltetia.android.db.contentprovider.AstroChatContentProvider;
import at.teltetia.android.util.AstroChatUtils;
import at.teltetia.android.util.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class holds no state, so any method can be called on its own in any order. Every method
 * except the parse helpers performs a blocking ContentResolver query on the calling thread.
 */
public class AstroQueries {

    /**
     * Method returns info about user's ability to call a phone number possesed by another user.
     * <p/>
     * This is decided base on user's available credit amount and user's desired call destination.
     *
     * @param phoneNumber the phonenumber the user wishes to call
     * @return CallRateInfo object with relevant details regarding user
     */
    public static CallRateInfo getCallRateInfo(Context context, String phoneNumber) {
        boolean canCall;
        int userCredits;
        boolean satisfyingCredit;

        // The number is classified into a country code and a number type. A null or empty map
        // skips the rate lookup, and the defaults set below are returned.
        HashMap<String, Object> countryCodeAndNumberTypePair =
                AstroChatUtils.getCountryCodeAndTypeFromPhoneNumber(phoneNumber);
        // These defaults are what callers receive when the number cannot be classified, its type
        // is "Unknown", or no call rate row exists: canCall false, 0 minutes, rate 0 and empty
        // country and type.
        CallRateInfo callRateInfo = new CallRateInfo();
        callRateInfo.canCall = false;
        callRateInfo.estimatedTime = 0;
        callRateInfo.rate = 0;
        callRateInfo.country = "";
        callRateInfo.type = "";

        if (countryCodeAndNumberTypePair != null &&
                countryCodeAndNumberTypePair.size() != 0) {

            String countryCode = (String) countryCodeAndNumberTypePair.get("countryCode");
            String numberType = (String) countryCodeAndNumberTypePair.get("numberType");
            // A type of "Unknown", in any letter case, is never priced, so the defaults are kept.
            if (!numberType.equalsIgnoreCase("Unknown")) {
                // queryCallRate returns -1 when no rate row matches. A stored rate of 0 still
                // passes the check below.
                int rate = queryCallRate(context, countryCode, numberType);
                if (rate >= 0) {

                    userCredits = PreferencesManager.getInstance(context).getUserCredits();
                    try {
                        // Integer division decides whether the credit covers at least one unit.
                        // With 250 credits and a rate of 40, 250 / 40 = 6 and the user can call.
                        // With 30 credits, 30 / 40 = 0 and the user cannot. A rate of 0 throws
                        // ArithmeticException here, which is caught below and treated as not
                        // enough credit.
                        if (userCredits / rate >= 1) {
                            satisfyingCredit = true;
                        } else {
                            satisfyingCredit = false;
                        }
                    } catch (ArithmeticException e) {
                        satisfyingCredit = false;
                        e.printStackTrace();
                    }
                    canCall = satisfyingCredit;
                    // The same quotient serves as the estimated minutes, 6 in the example above.
                    // The zero guard means a rate-0 destination reports 0 minutes alongside
                    // canCall false.
                    int estimatedMinutes = rate > 0 ? userCredits / rate : 0;

                    // A new object replaces the defaults, so every field now reflects the matched
                    // rate row and the classified number.
                    callRateInfo = new CallRateInfo();
                    callRateInfo.canCall = canCall;
                    callRateInfo.estimatedTime = estimatedMinutes;
                    callRateInfo.rate = rate;
                    callRateInfo.country = countryCode;
                    callRateInfo.type = numberType;
                }

            }
        }
        return callRateInfo;
    }

    public static OnGoingCall fetchOngoingCall(Context context){
        OnGoingCall ongoingCall = null;
        String[] projection = AstroChatContentProvider.ONGOING_CALL_PROJECTION;
        // No selection is given, so every row in the ongoing-call table comes back.
        Cursor cursor = context.getContentResolver().query(AstroChatContentProvider.CONTENT_URI_ONGOING_CALL,
                projection,
                null, null, null);
        // Only the first row is read. If the table is empty or the cursor is null, the method
        // returns null.
        if(cursor!=null && cursor.getCount()>0){
            cursor.moveToFirst();
            Log.d("ROWS","ROWS count"+cursor.getCount());

            // The three toggles are stored as integers: exactly 1 means on, and any other value
            // means off.
            boolean speakerOn =
                    cursor.getInt(cursor.getColumnIndexOrThrow("speakerOn")) == 1;
            boolean bluetoothOn =
                    cursor.getInt(cursor.getColumnIndexOrThrow("bluetoothOn")) == 1;
            boolean muteOn = cursor.getInt(cursor.getColumnIndexOrThrow("muteOn")) == 1;
            long contactId = cursor.getLong(cursor.getColumnIndexOrThrow("contactId"));
            String contactNumber = cursor.getString(cursor.getColumnIndexOrThrow("contactNumber"));

            ongoingCall = new OnGoingCall();
            ongoingCall.setSpeakerOn(speakerOn);
            ongoingCall.setBluetoothOn(bluetoothOn);
            ongoingCall.setMuteOn(muteOn);
            ongoingCall.setContactId(contactId);
            ongoingCall.setContactNumber(contactNumber);

        }
        // The cursor is closed on both paths, whether or not a row was found.
        if(cursor!=null) cursor.close();
        return ongoingCall;
    }

    public static boolean transactionExists(Context context, String transactionId) {
        boolean exists;
        String[] projection = AstroChatContentProvider.TRANSACTIONS_PROJECTION;
        String selection = "transactionId=?";
        String[] selectionArgs = {transactionId};
        // The sort order has no effect on the outcome, because only the row count is checked.
        Cursor cursor = context.getContentResolver().query(AstroChatContentProvider.CONTENT_URI_TRANSACTIONS, projection,
                selection, selectionArgs,
                "timestamp");
        if (cursor != null) {
            exists = cursor.getCount() > 0;
            cursor.close();
        } else {
            exists = false;
        }
        return exists;
    }

    public static ArrayList<Contact> fetchAllContacts(Context context) {

        ArrayList<Contact> contacts = new ArrayList<>();

        String[] projection =
                {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.PHOTO_URI,
                        ContactsContract.Contacts.LOOKUP_KEY};

        // Only contacts flagged with at least one phone number are fetched, in the device locale's
        // alphabetical order of display name, and that order carries into the returned list.
        String selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1";
        Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                projection,
                selection,
                null,
                ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        long contactId;
        if (cursor != null) {
            // Each contact row triggers a separate phone query through getContactPhoneNumbers, so
            // the total number of queries grows with the size of the address book.
            while (cursor.moveToNext()) {
                Contact foundContact = new Contact();
                String contactName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                // The platform contact _ID is the key used to look up that contact's phone rows.
                contactId = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                foundContact.name = contactName;
                ArrayList<PhoneNumber> phoneNumbers = getContactPhoneNumbers(context, contactId);
                // A contact is left out when none of its numbers passes the numeric check in
                // getContactPhoneNumbers, even though the platform flagged it as having a number.
                if(phoneNumbers.size() >0 ){

                    foundContact.setPhoneNumberList(phoneNumbers);
                    contacts.add(foundContact);
                }
            }
            cursor.close();
        }

        return contacts;
    }


    private static ArrayList<PhoneNumber> getContactPhoneNumbers(Context context, long contactId) {
        ArrayList<PhoneNumber> phoneNumbers = new ArrayList<>();
        // A null projection returns every column of the phone table. The selection is built by
        // concatenating a long, so only digits and an optional minus sign enter the SQL text.
        Cursor phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
        if (phones != null) {
            while (phones.moveToNext()) {
                String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // Numbers that fail checkStringIsNumericSpace are skipped entirely. Only the
                // accepted ones become PhoneNumber entries.
                if(AstroChatUtils.checkStringIsNumericSpace(phoneNumber)){
                    int phoneNumberType = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                    boolean isPrimary = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.IS_PRIMARY)) == 1;
                    PhoneNumber pN = new PhoneNumber();
                    pN.setOriginalNumber(phoneNumber);
                    // The number is kept twice: as stored in the address book, and with a country
                    // code inserted by AstroChatUtils.
                    pN.setFormattedNumber(AstroChatUtils.insertCountryCodeToPhoneNumber(context, phoneNumber));
                    pN.setNumberType(phoneNumberType);
                    // The platform's primary-number flag, 1 for primary, is stored as the
                    // favourite flag.
                    pN.setIsFavourite(isPrimary);
                    // The enriching overload returns a PhoneNumber, and the returned instance
                    // replaces pN before it is added to the list.
                    pN = AstroChatUtils.getCountryCodeAndTypeFromPhoneNumber(context, pN);
                    phoneNumbers.add(pN);
                }

            }
            phones.close();
        }
        return phoneNumbers;
    }



    public static HashMap<String, String> queryUserNameAndPhotoUri(Context context) {

        HashMap<String, String> userDetails = new HashMap<>();
        String[] projection = ContactsQuery.USER_CONTACT_PROJECTION;

        // The query goes to the profile URI held in ContactsQuery, which is expected to include
        // the device owner's own entry.
        Cursor cursor = context.getContentResolver().query(
                ContactsQuery.USER_CONTACT_CONTENT_URI,
                projection,
                null, null, null);
        String name = null;
        String photoUri = null;
        int profileId = -1;
        if (cursor != null) {

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                try {

                    // When several rows come back, the cursor advances until a row with
                    // IS_USER_PROFILE equal to 1 is reached. With a single row, that row is used
                    // directly.
                    if (cursor.getCount() > 1) {
                        while (cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.Profile.IS_USER_PROFILE)) != 1) {
                            cursor.moveToNext();
                        }
                    }
                    // Name and thumbnail are read by the literal column names "display_name" and
                    // "photo_thumb_uri", so the ContactsQuery projection must contain them.
                    name = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
                    photoUri = cursor.getString(cursor.getColumnIndexOrThrow("photo_thumb_uri"));
                    profileId = cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.Profile._ID));


                } catch (Exception e) {
                    e.printStackTrace();
                }

                finally {
                    cursor.close();
                }
            } else cursor.close();

        }

        // When no profile name was read, the name falls back to the account name from
        // AstroChatUtils.
        name = name == null ? AstroChatUtils.getUserAccountName(context) : name;
        // Results are returned under fixed keys. "PHOTO_URI" can map to null, and "PROFILE_ID" is
        // the string "-1" when no profile row was read.
        userDetails.put("NAME", name);
        userDetails.put("PHOTO_URI", photoUri);
        userDetails.put("PROFILE_ID", String.valueOf(profileId));

        return userDetails;
    }

    public static boolean contactIsMarkedDeleted(Context context, String msisdn) {
        boolean contactIsMarkedDeleted;
        String[] projection = AstroChatContentProvider.ASTRO_CONTACTS_PROJECTION;
        // A row counts only if it has this msisdn and its isDeleted column equals 1. A contact
        // stored with any other isDeleted value returns false.
        String selection = "msisdn=? AND isDeleted=1";
        String[] selectionArgs = {msisdn};
        Cursor cursor = context.getContentResolver().query(AstroChatContentProvider.CONTENT_URI_ASTRO_CONTACTS, projection,
                selection, selectionArgs, null);
        if (cursor != null && cursor.getCount() > 0) {
            contactIsMarkedDeleted = true;
        } else contactIsMarkedDeleted = false;
        if (cursor != null) cursor.close();
        return contactIsMarkedDeleted;
    }

    public static Contact queryContactWithPhoneNumber(Context context, String msisdn) {

        //Clean msisdn of brackets
        msisdn = msisdn.replace("[","");
        msisdn = msisdn.replace("]", "");

        Contact c = null;
        String[] projection = AstroChatContentProvider.ASTRO_CONTACTS_PROJECTION;
        String selection = "msisdn=?";
        String[] selectionArgs = {msisdn};
        Cursor cursor = context.getContentResolver().query(AstroChatContentProvider.CONTENT_URI_ASTRO_CONTACTS, projection,
                selection, selectionArgs, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            // Every matching row is parsed in turn, so c ends up holding the last row. It stays
            // null when nothing matches.
            for (int i = 0; i < cursor.getCount(); i++) {
                if (!cursor.isAfterLast()) {
                    c = parseContact(cursor);
                    cursor.moveToNext();
                }
            }
        }
        if (cursor != null) cursor.close();
        return c;
    }

    public static ArrayList<Contact> queryAllContacts(Context context){
        ArrayList<Contact> contacts = new ArrayList<>();
        String[] projection = AstroChatContentProvider.ASTRO_CONTACTS_PROJECTION;
        // There is no selection, so every stored contact is returned, Astro users or not, in
        // provider order.
        Cursor cursor = context.getContentResolver().query(AstroChatContentProvider.CONTENT_URI_ASTRO_CONTACTS, projection,
                null,null,null);
        if(cursor!=null && cursor.getCount()>0){
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                Contact contact = parseContact(cursor);
                contacts.add(contact);
                cursor.moveToNext();
            }
        }
        if(cursor!=null) cursor.close();
        return contacts;
    }

    public static ArrayList<Contact> queryAllAstroContacts(Context context) {
        ArrayList<Contact> contacts = new ArrayList<>();
        String[] projection = AstroChatContentProvider.ASTRO_CONTACTS_PROJECTION;
        // Only contacts whose isAstroUser column equals 1 are returned.
        String selection = "isAstroUser=1";
        Cursor cursor = context.getContentResolver().query(AstroChatContentProvider.CONTENT_URI_ASTRO_CONTACTS, projection,
                selection, null, null);
        if (cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Contact contact = parseContact(cursor);
                contacts.add(contact);
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();
        return contacts;
    }

    public static Contact queryContactWithDiplayName(Context context, String displayName) {

        Contact c = null;
        String[] projection = AstroChatContentProvider.ASTRO_CONTACTS_PROJECTION;
        // The display name must match exactly. As above, the last matching row wins, and null is
        // returned when none match.
        String selection = "displayName=?";
        String[] selectionArgs = {displayName};
        Cursor cursor = context.getContentResolver().query(AstroChatContentProvider.CONTENT_URI_ASTRO_CONTACTS, projection,
                selection, selectionArgs, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                if (!cursor.isAfterLast()) {
                    c = parseContact(cursor);
                    cursor.moveToNext();
                }
            }
        }
        if (cursor != null) cursor.close();
        return c;
    }

    public static String queryContactNameWithPhoneNumber(Context context, String msisdn) {

        // The name defaults to the msisdn itself, so callers always get printable text. No
        // brackets are stripped here, unlike queryContactWithPhoneNumber, so the stored msisdn
        // must match the argument exactly.
        String name = msisdn;
        String[] projection = AstroChatContentProvider.ASTRO_CONTACTS_PROJECTION;
        String selection = "msisdn=?";
        String[] selectionArgs = {msisdn};
        Cursor cursor = context.getContentResolver().query(AstroChatContentProvider.CONTENT_URI_ASTRO_CONTACTS, projection,
                selection, selectionArgs, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            // When several rows share the msisdn, the name comes from the last one.
            for (int i = 0; i < cursor.getCount(); i++) {
                if (!cursor.isAfterLast()) {
                    Contact c = parseContact(cursor);
                    name = c.name;
                    cursor.moveToNext();
                }
            }
        }
        if (cursor != null) cursor.close();

        return name;
    }


    public static boolean isBlockedMsisdn(final Context context, String contactUserID) {
        boolean result = false;
        // The whole query sits inside the try, so any provider exception results in false rather
        // than propagating.
        try {
            String selection = "blockedMsisdn=?";
            String[] selectionArgs = {contactUserID};
            Cursor cursor = context.getContentResolver().query(AstroChatContentProvider.CONTENT_URI_BLOCKED_USERS,
                    AstroChatContentProvider.BLOCKED_USERS_PROJECTION, selection,
                    selectionArgs, null);
            if (cursor != null) {
                result = cursor.getCount() > 0;
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static ArrayList<String> getImagesStorageUris(Context context, ArrayList<String> imageUriHashes) {
        ArrayList<String> results = new ArrayList<>();
        // The output keeps the input order one-to-one. An image that cannot be resolved still
        // contributes an entry: the string form of the empty Uri returned by uriToFullImage.
        for (String imageUriHash : imageUriHashes) {
            results.add(uriToFullImage(context, imageUriHash).toString());
        }
        return results;
    }

    public static ArrayList<String> getImagesContentUris(Context context, String conversationId) {
        String[] projection = AstroChatContentProvider.MEDIA_CHATLINE_PROJECTION;
        ArrayList<String> results = new ArrayList<>();
        String selection = "conversationId =?";
        String[] selectionArgs = {conversationId};
        // Only chat lines of this conversation are selected. Their mediaUri values are collected
        // in the order the provider returns them.
        Cursor cursor = context.getContentResolver().query(AstroChatContentProvider.CONTENT_URI_MEDIA_CHATLINES, projection,
                selection, selectionArgs, "timesatmp ASC");
        if (cursor != null) {
            // moveToFirst returning false means no rows, and the list stays empty.
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    String mediaUri = cursor.getString(cursor.getColumnIndexOrThrow("mediaUri"));
                    results.add(mediaUri);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return results;
    }

    private static Uri uriToFullImage(Context context, String imageUri) {
        String imageId = Uri.parse(imageUri).getLastPathSegment();
        if (imageId != null) {
            String[] columnNames = {MediaStore.Images.Media.DATA};
            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    columnNames,
                    MediaStore.Images.Media._ID + "=?",
                    new String[]{imageId}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // The DATA column value is parsed as a Uri and returned. The cursor is closed
                    // on this early-return path as well as below.
                    String uriString = cursor.getString(cursor.getColumnIndex(columnNames[0]));
                    cursor.close();
                    return Uri.parse(uriString);
                }
                cursor.close();
            }
        }
        // When there is no id segment or no MediaStore row, an empty Uri is returned instead of
        // null.
        return Uri.parse("");
    }

    public static Message queryMessage(Context context, String messageId) {
        Message message = null;
        String[] projection = AstroChatContentProvider.MESSAGES_PROJECTION;
        String selection = "messageId =?";
        String[] selectionArgs = {messageId};
        Cursor cursor = context.getContentResolver().query(AstroChatContentProvider.CONTENT_URI_MESSAGES,
                projection,
                selection,
                selectionArgs,
                null);
        // Only the first row is parsed. null is returned when the id is not stored or the cursor
        // is null.
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                message = parseMessage(cursor);

            }
            cursor.close();
        }
        return message;
    }

    public static Message queryMessageBySinchId(Context context, String sinchId) {
        Message message = null;
        String[] projection = AstroChatContentProvider.MESSAGES_PROJECTION;
        // This is the same lookup as queryMessage, but keyed on the sinchId column.
        String selection = "sinchId =?";
        String[] selectionArgs = {sinchId};
        Cursor cursor = context.getContentResolver().query(AstroChatContentProvider.CONTENT_URI_MESSAGES,
                projection,
                selection,
                selectionArgs,
                null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                message = parseMessage(cursor);

            }
            cursor.close();
        }
        return message;
    }

    public static ArrayList<Message> queryChatHistory(Context context, String conversationId) {

        ArrayList<Message> chathistory = new ArrayList<>();
        String[] projection = AstroChatContentProvider.MESSAGES_PROJECTION;
        String selection = "conversationId=?";
        String[] selectionArgs = {conversationId};
        Cursor cursor = context.getContentResolver().query(AstroChatContentProvider.CONTENT_URI_MESSAGES, projection,
                selection, selectionArgs,
                "timestamp");
        if (cursor != null) {

            if(cursor.getCount()>0){
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++) {
                    if (!cursor.isAfterLast()) {
                        Message message = parseMessage(cursor);
                        chathistory.add(message);
                        cursor.moveToNext();
                    }
                }
            }
            cursor.close();
        }
        return chathistory;
    }

    public static int queryCountUreadMessages(Context context, String conversationId) {

        int n = 0;
        String[] projection = AstroChatContentProvider.MESSAGES_PROJECTION;
        // Only incoming messages of this conversation that are still in the PENDING state are
        // counted as unread.
        String selection = "conversationId=?" + " AND " +
                "messageState=?" +  " AND " +
                "incoming=1";
        String[] selectionArgs = {conversationId, Message.MessageState.PENDING.name()};
        Cursor cursor = context.getContentResolver().query(AstroChatContentProvider.CONTENT_URI_MESSAGES,
                                                            projection,
                                                            selection,
                                                            selectionArgs, null);
        if (cursor != null) {

            if(cursor.getCount()>0){
                cursor.moveToFirst();
                // n increases once per row, so it ends equal to the cursor's row count. It is 0
                // when nothing matches or the cursor is null.
                for (int i = 0; i < cursor.getCount(); i++) {
                    if (!cursor.isAfterLast()) {
                        cursor.moveToNext();
                    }
                    n++;
                }
            }
            cursor.close();
        }
        return n;
    }



    public static boolean queryMessageExists(Context context, String messageId) {
        boolean messageExists;
        String[] projection = AstroChatContentProvider.MESSAGES_PROJECTION;
        String selection = "messageId =?";
        String[] selectionArgs = {messageId};
        Cursor cursor = context.getContentResolver().query(AstroChatContentProvider.CONTENT_URI_MESSAGES, projection,
                selection, selectionArgs, null);
        if (cursor != null) {
            // A message exists when at least one row carries this messageId.
            messageExists = cursor.getCount() > 0;
            cursor.close();
        } else {
            messageExists = false;
        }
        return messageExists;
    }

    public static Conversation queryConversationByMsisdn(Context context, String msisdn) {
        Conversation conversation = null;
        if(context!=null){
            String[] projection = AstroChatContentProvider.CONVERSATIONS_PROJECTION;
            // SQL strips the brackets from the stored member list before comparing. A one-to-one
            // conversation stored as "[436601234]" therefore matches "436601234", while a group
            // value such as "[a, b]" never equals a single msisdn.
            String selection = "replace(replace(conversationMembers, '[', '' ), ']', '')" + " =?";
            String[] selectionArgs = {msisdn};
            Cursor cursor = context.getContentResolver().query(AstroChatContentProvider.CONTENT_URI_CONVERSATIONS, projection,
                    selection, selectionArgs, "orderTimestamp DESC");
            if (cursor != null) {
                // On an empty cursor, moveToFirst fails and getCount is 0, so the loop never runs
                // and null is returned.
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++) {
                    if (!cursor.isAfterLast()) {
                        conversation = parseConversation(cursor);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }
        return conversation;
    }

    public static Conversation queryConversationByGroupId(Context context, String groupId) {
        Conversation conversation = null;
        String[] projection = AstroChatContentProvider.CONVERSATIONS_PROJECTION;
        String selection = "conversationId=?";
        String[] selectionArgs = {groupId};
        Cursor cursor = context.getContentResolver().query(AstroChatContentProvider.CONTENT_URI_CONVERSATIONS, projection,
                selection, selectionArgs, null);
        if (cursor != null) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                if (!cursor.isAfterLast()) {
                    conversation = parseConversation(cursor);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return conversation;
    }

    public static Conversation queryConversationById(Context context, String conversationId) {
        Conversation conversation = null;
        if(context!=null){
            String[] projection = AstroChatContentProvider.CONVERSATIONS_PROJECTION;
            String selection = "conversationId=?";
            String[] selectionArgs = {conversationId};
            // As in queryConversationByMsisdn, newest first combined with keep-the-last means the
            // oldest matching row is returned.
            Cursor cursor = context.getContentResolver().query(AstroChatContentProvider.CONTENT_URI_CONVERSATIONS, projection,
                    selection, selectionArgs, "orderTimestamp DESC");
            if (cursor != null) {
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++) {
                    if (!cursor.isAfterLast()) {
                        conversation = parseConversation(cursor);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }
        return conversation;
    }



    public static boolean queryConversationExists(Context context, String conversationId) {
        boolean result = false;

        // Any exception from the query is logged and reported as false.
        try {
            String[] projection = AstroChatContentProvider.CONVERSATIONS_PROJECTION;
            String selection = "conversationId=?";
            String[] selectionArgs = {conversationId};
            Cursor cursor = context.getContentResolver().query(AstroChatContentProvider.CONTENT_URI_CONVERSATIONS, projection,
                    selection, selectionArgs, null);
            if (cursor != null) {
                result = cursor.getCount() > 0;
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String participantsAlreadyInGroup(Context context, ArrayList<String> participantsMsisdns) {

        String conversationId = "";
        String[] projection = AstroChatContentProvider.CONVERSATIONS_PROJECTION;
        String selection = "conversationMembers=?";
        // ArrayList.toString joins entries with ", " inside brackets, so ["436601", "436602"]
        // becomes "[436601, 436602]". A stored row matches only when it has exactly this text,
        // including the order of members.
        String[] selectionArgs = {participantsMsisdns.toString()};
        try {
            Cursor cursor = context.getContentResolver().query(AstroChatContentProvider.CONTENT_URI_CONVERSATIONS, projection,
                    selection, selectionArgs, null);
            if (cursor != null) {

                try {
                    // Only the first match is read. When no row matches, reading at the position
                    // before the first row throws inside the try, the cursor is still closed, and
                    // the method returns "".
                    cursor.moveToFirst();
                    conversationId = cursor.getString(cursor.getColumnIndexOrThrow("conversationId"));
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return conversationId;
    }

    public static boolean isAdminMsisdnGroupDB(Context context, String conversationId, String msisdn) {
        boolean isAdmin;
        String[] projection = AstroChatContentProvider.GROUPS_PROJECTION;
        // A row must match both the admin msisdn and the group id. The conversation id is used as
        // the group id here.
        String selection = "groupAdminMsisdn=? AND " +
                "groupId=?";
        String[] selectionArgs = {msisdn, conversationId};
        Cursor cursor = context.getContentResolver().query(AstroChatContentProvider.CONTENT_URI_GROUPS, projection,
                selection, selectionArgs, null);
        if (cursor != null) {
            isAdmin = cursor.getCount() > 0;
            cursor.close();
        } else{
            isAdmin = false;
        }
        return isAdmin;
    }




    public static Group queryGroupById(Context context, String groupId) {
        Group group = null;
        if(context!=null){
            String[] projection = AstroChatContentProvider.GROUPS_PROJECTION;
            String selection = "groupId=?";
            String[] selectionArgs = {groupId};
            Cursor cursor = context.getContentResolver().query(AstroChatContentProvider.CONTENT_URI_GROUPS, projection,
                    selection, selectionArgs, null);
            if (cursor != null) {
                // Every matching row is parsed and the last one is kept. null is returned for a
                // null context or when there are no rows.
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++) {
                    if (!cursor.isAfterLast()) {
                        group = parseGroup(cursor);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }
        return group;
    }

    private static ArrayList<String> queryParticipantsGroup(Context context, String groupId){
        ArrayList<String> participantsList = new ArrayList<>();

        String[] projection = AstroChatContentProvider.GROUPS_PROJECTION;
        String selection = "groupId=?";
        String[] selectionArgs = {groupId};
        Cursor cursor = context.getContentResolver().query(AstroChatContentProvider.CONTENT_URI_GROUPS, projection,
                selection, selectionArgs, null);
        if (cursor != null) {
            // Only the first matching row is read.
            cursor.moveToFirst();
            String groupParticipantsString =
                    cursor.getString(cursor.getColumnIndexOrThrow("groupParticipants"));
            // Brackets and double quotes are removed before JSON parsing. For example,
            // ["436601","436602"] becomes 436601,436602, which is then handed to
            // JsonParser.groupMembersFromJson.
            groupParticipantsString = groupParticipantsString.replace("[", "");
            groupParticipantsString = groupParticipantsString.replace("]", "");
            groupParticipantsString = groupParticipantsString.replace("\"","");
            participantsList = JsonParser.groupMembersFromJson(groupParticipantsString);
            cursor.close();
        }
        return participantsList;
    }

    public static ArrayList<String> updateParticipantsGroupWithInsertion(Context context, String groupId, String msisdnToInsert){
        // The stored list is read and extended in memory only. Nothing is written back, so
        // persisting the result is up to the caller.
        ArrayList<String> participantsList = queryParticipantsGroup(context, groupId);
        participantsList.add(msisdnToInsert);
        return participantsList;
    }

    public static ArrayList<String> updateParticipantsGroupWithDeletion(Context context, String groupId, String msisdnToDelete){
        ArrayList<String> participantsList = queryParticipantsGroup(context, groupId);
        // remove(Object) drops only the first equal entry. An msisdn that is not present leaves
        // the list unchanged.
        participantsList.remove(msisdnToDelete);
        return participantsList;
    }

    public static String getCandidateAdmin(Context context, String groupId) {
        // The candidate is whichever participant comes first in the stored list, so the stored
        // order decides who is picked.
        return queryParticipantsGroup(context, groupId).get(0);
    }

    public static ArrayList<String> gerParticipantGroupNamesByNumbers(Context context, ArrayList<String> participantsMsisdns) {
        ArrayList<String> participantsNames = new ArrayList<>();

        String userMsisdn = PreferencesManager.getInstance(context).getUserMsisdn();

        for (String p : participantsMsisdns) {
            // \W removes every character that is not a letter, digit or underscore. For example,
            // "+43 660-1234" becomes "436601234" before the comparison and lookup.
            p = p.replaceAll("\\W", "");
            // The user's own number is shown as the localized "your name" string, and every other
            // number resolves through queryContactNameWithPhoneNumber. The names list keeps the
            // order of the input numbers.
            participantsNames.add(userMsisdn.equals(p) ?
                    context.getResources().getString(R.string.chat_activity_your_name) : queryContactNameWithPhoneNumber(context, p));
        }
        return participantsNames;
    }

    /***
     *
     * @param context The application context to use for the query
     * @param countryCode The country code where the user would like to call
     * @param numberType The phone number type
     *
     * @return Queries the DB for call rate, given a specific contryCode and numberType and returns the integer credit value.
     *
     */
    private static int queryCallRate(Context context, String countryCode, String numberType) {

        // -1 is returned when no row matches, and getCallRateInfo reads that as "no rate known".
        int rate = -1;
        String[] projection = AstroChatContentProvider.CALL_RATES_PROJECTION;
        String selection = "countryCode LIKE ?" + " AND " +
                "numberType LIKE ?";
        // The leading % turns each LIKE into a suffix match. A countryCode of "43" matches any
        // stored value ending in "43", such as "+43", and a numberType matches any stored type
        // that ends with it.
        String[] selectionArgs = {"%" + countryCode, "%" + numberType};

        Cursor cursor = context.getContentResolver().query(AstroChatContentProvider.CONTENT_URI_CALL_RATES, projection,
                selection, selectionArgs, null);
        if(cursor != null){
            if(cursor.getCount()>0){
                // When several rows match the suffixes, only the first one in provider order
                // supplies the rate.
                cursor.moveToFirst();
                rate = cursor.getInt(cursor.getColumnIndexOrThrow("rate"));
            }
            cursor.close();
        }
        return rate;
    }

    public static boolean callRateRecordExists(Context context, String countryCode, String numberType) {
        boolean result;

        String[] projection = AstroChatContentProvider.CALL_RATES_PROJECTION;
        // This check uses exact equality, unlike the suffix LIKE in queryCallRate, so "+43" and
        // "43" count as different records here.
        String selection = "countryCode =? AND numberType=?";
        String[] selectionArgs = {countryCode, numberType};
        Cursor cursor = context.getContentResolver().query(AstroChatContentProvider.CONTENT_URI_CALL_RATES,
                projection, selection, selectionArgs, null);
        if(cursor!=null){
            result = cursor.getCount()>0;
            cursor.close();
        }else result = false;
        return result;
    }

    public static boolean areCallRatesFetched(Context context) {
        boolean result;
        String[] projection = AstroChatContentProvider.CALL_RATES_PROJECTION;
        Cursor cursor = context.getContentResolver().query(AstroChatContentProvider.CONTENT_URI_CALL_RATES,
                projection, null, null, null);
        // Any row in the call rates table at all counts as the rates having been fetched.
        if(cursor != null && cursor.getCount()>0){
            result = true;
        }else result = false;
        if(cursor!=null) cursor.close();
        return result;
    }

    public static ArrayList<PhoneCall> queryPhoneCallHistory(Context context, String calledContactMsisdn) {
        ArrayList<PhoneCall> phoneCalls = new ArrayList<>();
        String[] projection = AstroChatContentProvider.PHONE_CALLS_PROJECTION;
        String selection = "calledContactMsisdn=?";
        String[] selectionArgs = {calledContactMsisdn};
        Cursor cursor = context.getContentResolver().query(AstroChatContentProvider.CONTENT_URI_PHONE_CALLS, projection,
                selection, selectionArgs, "orderTimestamp");
        if (cursor != null) {

            if(cursor.getCount()>0){
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++) {
                    if (!cursor.isAfterLast()) {
                        PhoneCall phoneCall = parsePhoneCall(cursor);
                        phoneCalls.add(phoneCall);
                        cursor.moveToNext();
                    }
                }
            }
            cursor.close();
        }
        return phoneCalls;
    }

    public static PhoneCallAggregation queryPhoneCallAggregationByMsisdn(Context context, String msisdn) {
        PhoneCallAggregation phoneCallAggregation = null;
        if(context!=null){
            String[] projection = AstroChatContentProvider.PHONE_CALL_AGGREGATIONS_PROJECTION;
            String selection = "calledContactMsisdn=?";
            String[] selectionArgs = {msisdn};
            // Results are sorted newest first, and the loop keeps the last row parsed, so the
            // oldest matching aggregation is returned.
            Cursor cursor = context.getContentResolver().query(AstroChatContentProvider.CONTENT_URI_PHONE_CALL_AGGREGATIONS, projection,
                    selection, selectionArgs, "orderTimestamp DESC");
            if (cursor != null) {
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++) {
                    if (!cursor.isAfterLast()) {
                        phoneCallAggregation = parsePhoneCallAggregation(cursor);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }
        return phoneCallAggregation;
    }

    /**
     * The cursor must already be positioned on a row and must include every column read below. A
     * missing column makes getColumnIndexOrThrow throw IllegalArgumentException.
     */
    public static Contact parseContact(Cursor cursor) {
        // _id is this table's own row id, while contact_id, read below, is stored separately as
        // contactId.
        int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        String displayName = cursor.getString(cursor.getColumnIndexOrThrow("displayName"));
        String contactType = cursor.getString(cursor.getColumnIndexOrThrow("contactType"));
        String customName = cursor.getString(cursor.getColumnIndexOrThrow("customName"));
        String photoUri = cursor.getString(cursor.getColumnIndexOrThrow("photoUri"));
        String contactLookupKey = cursor.getString(cursor.getColumnIndexOrThrow("contactLookupKey"));
        String msisdn = cursor.getString(cursor.getColumnIndexOrThrow("msisdn"));
        String contactNumber = cursor.getString(cursor.getColumnIndexOrThrow("contactNumber"));
        // Boolean columns are stored as integers, and only the value 1 counts as true.
        boolean isAstroUser = cursor.getInt(cursor.getColumnIndexOrThrow("isAstroUser")) == 1;
        int smsCost = cursor.getInt(cursor.getColumnIndexOrThrow("smsCost"));
        String lastUpdate = cursor.getString(cursor.getColumnIndexOrThrow("lastUpdate"));
        long contactId = cursor.getLong(cursor.getColumnIndexOrThrow("contact_id"));
        boolean typingStatus = cursor.getInt(cursor.getColumnIndexOrThrow("typingStatus")) == 1;
        Contact contact = new Contact(displayName, contactType, customName, photoUri, contactLookupKey, msisdn, contactNumber, isAstroUser, smsCost, lastUpdate, typingStatus);
        // Both ids are set after construction because the constructor does not take them.
        contact.id = id;
        contact.contactId = contactId;
        return contact;
    }

    public static Conversation parseConversation(Cursor cursor) {

        String conversationId = cursor.getString(cursor.getColumnIndexOrThrow("conversationId"));
        String tempMembers =
                cursor.getString(cursor.getColumnIndexOrThrow("conversationMembers"));
        ArrayList<String> conversationMembers;
        //Clean potential non char chars
        if (tempMembers.contains(",")) {
            conversationMembers = new ArrayList<>(Arrays.asList(tempMembers.split(",")));

        } else {
            conversationMembers = new ArrayList<>(Collections.singletonList(tempMembers));

        }
        ArrayList<String> membersCopy = new ArrayList<>();
        // Every member loses its non-word characters. For example, "[436601" and " 436602]" become
        // "436601" and "436602".
        for (String s2 : conversationMembers) {
            membersCopy.add(s2.replaceAll("\\W", ""));
        }
        conversationMembers = membersCopy;
        String conversationMembersName =
                cursor.getString(cursor.getColumnIndexOrThrow("conversationMembersName"));
        String orderTimestamp = cursor.getString(cursor.getColumnIndexOrThrow("orderTimestamp"));

        String typingData =
                cursor.getString(cursor.getColumnIndexOrThrow("typingStatus"));

        // The typingStatus column holds per-member typing flags, turned into a map by ModelsUtils.
        HashMap<String, Boolean> typingStatuses = ModelsUtils.getMapFromTypingArray(typingData);
        Log.d("AstroQueries", typingStatuses.toString());

        // The last constructor argument is true only when the stored member text contains a comma,
        // meaning more than one member. It is false for a single member.
        return tempMembers.contains(",") ?
                new Conversation(conversationId, conversationMembers, typingStatuses, conversationMembersName,
                        orderTimestamp, true)
                :
                new Conversation(conversationId, conversationMembers, typingStatuses, conversationMembersName,
                        orderTimestamp, false);
    }

    public static PhoneCall parsePhoneCall(Cursor cursor) {
        // Each column is copied straight into a PhoneCall. callIncoming equal to 1 marks an
        // incoming call, and the stored orderTimestamp becomes its timestamp.
        String phoneCallId = cursor.getString(cursor.getColumnIndexOrThrow("phoneCallId"));
        String phoneCallAggregationId = cursor.getString(cursor.getColumnIndexOrThrow("phoneCallAggregationId"));
        String calledContactMsisdn = cursor.getString(cursor.getColumnIndexOrThrow("calledContactMsisdn"));
        String calledContactName = cursor.getString(cursor.getColumnIndexOrThrow("calledContactName"));
        String orderTimestamp = cursor.getString(cursor.getColumnIndexOrThrow("orderTimestamp"));
        long callDuration = cursor.getLong(cursor.getColumnIndexOrThrow("callDuration"));
        boolean callIncoming = cursor.getInt(cursor.getColumnIndexOrThrow("callIncoming")) == 1;

        PhoneCall p = new PhoneCall();
        p.id = phoneCallId;
        p.phoneCallAggregationId = phoneCallAggregationId;
        p.contactMsisdn = calledContactMsisdn;
        p.contactName = calledContactName;
        p.timestamp = orderTimestamp;
        p.duration = callDuration;
        p.incoming = callIncoming;

        return p;
    }

    public static PhoneCallAggregation parsePhoneCallAggregation(Cursor cursor) {

        // The aggregation id is read from the column named conversationId.
        String phoneCallAggregationId = cursor.getString(cursor.getColumnIndexOrThrow("conversationId"));
        String calledContactMsisdn = cursor.getString(cursor.getColumnIndexOrThrow("calledContactMsisdn"));
        String contactName = cursor.getString(cursor.getColumnIndexOrThrow("calledContactName"));
        String latestUpdate = cursor.getString(cursor.getColumnIndexOrThrow("orderTimestamp"));
        PhoneCallAggregation p = new PhoneCallAggregation();
        p.id = phoneCallAggregationId;
        p.contactMsisdn = calledContactMsisdn;
        p.contactName = contactName;
        p.latestUpdate = latestUpdate;
        return p;
    }

    public static Message parseMessage(Cursor cursor) {

        Message m;
        String messageBody = cursor.getString(cursor.getColumnIndexOrThrow("messageBody"));
        String senderMsisdn = cursor.getString(cursor.getColumnIndexOrThrow("senderMsisdn"));

        String tempRecipients = cursor.getString(cursor.getColumnIndexOrThrow("recipients"));
        // Recipients are parsed from their JSON text on every row, even when the group branch
        // below is taken.
        ArrayList<String> recipients = JsonParser.recipientsFromJson(tempRecipients);
        String messageType = cursor.getString(cursor.getColumnIndexOrThrow("messageType"));
        String messageId = cursor.getString(cursor.getColumnIndexOrThrow("messageId"));
        String timestamp = cursor.getString(cursor.getColumnIndexOrThrow("timestamp"));
        String messageState = cursor.getString(cursor.getColumnIndexOrThrow("messageState"));
        boolean incoming =
                cursor.getInt(cursor.getColumnIndexOrThrow("incoming")) == 1;

        String conversationId =
                cursor.getString(cursor.getColumnIndexOrThrow("conversationId"));
        String mediaMessageUrl =
                cursor.getString(cursor.getColumnIndexOrThrow("mediaMessageUrl"));
        String mediaMessageUrlPreview =
                cursor.getString(cursor.getColumnIndexOrThrow("mediaMessageUrlPreview"));
        String mediaMessageLocalPathUri =
                cursor.getString(cursor.getColumnIndexOrThrow("mediaMessageLocalPathUri"));
        int mediaMessageDuration =
                cursor.getInt(cursor.getColumnIndexOrThrow("mediaMessageDuration"));

        String namesJsonString = cursor.getString(cursor.getColumnIndexOrThrow("messageGroup"));
        // A non-null, non-empty messageGroup value selects the constructor that takes a Group.
        // Otherwise the recipients list is used.
        if(namesJsonString!=null && !namesJsonString.isEmpty()) {
            JSONObject namesJson = null;
            try {
                // When the text is not valid JSON, the exception is logged and namesJson stays
                // null, and that null is what groupFromJson receives.
                namesJson = new JSONObject(namesJsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Group namesMap = JsonParser.groupFromJson(namesJson);
            m = new Message(incoming, senderMsisdn, namesMap, messageType, messageBody, messageId, conversationId, timestamp, messageState, mediaMessageUrl,
                    mediaMessageUrlPreview, mediaMessageLocalPathUri, mediaMessageDuration);
        }else{

            m = new Message(incoming, senderMsisdn, recipients, messageType, messageBody, messageId, conversationId, timestamp, messageState, mediaMessageUrl,
                    mediaMessageUrlPreview, mediaMessageLocalPathUri, mediaMessageDuration);
        }

        return m;
    }

    private static Group parseGroup(Cursor cursor) {
        String groupId =
                cursor.getString(cursor.getColumnIndexOrThrow("groupId"));
        String nameString =
                cursor.getString(cursor.getColumnIndexOrThrow("groupName"));
        String participantsString =
                cursor.getString(cursor.getColumnIndexOrThrow("groupParticipants"));

        // The participant text goes to JsonParser as stored, without the bracket and quote
        // stripping that queryParticipantsGroup applies first.
        ArrayList<String> participants =  JsonParser.groupMembersFromJson(participantsString);

        String groupAdminMsisdn =
                cursor.getString(cursor.getColumnIndexOrThrow("groupAdminMsisdn"));

        String groupCreatedAt =
                cursor.getString(cursor.getColumnIndexOrThrow("groupCreatedAt"));


        String groupEventString =
                cursor.getString(cursor.getColumnIndexOrThrow("groupEventPair"));

        // The groupEventPair column is parsed into a pair of strings by JsonParser.
        Pair<String, String> groupEvent =  JsonParser.groupEventFromJson(groupEventString);

        return new Group(groupId,
                nameString, participants, groupAdminMsisdn, groupEvent, groupCreatedAt);
    }

    public static JSONArray parseDescriptionJsonArray(Context context, String lookupKey) {

        JSONArray dataDescriptions;
        JSONArray descriptionsJsonArray = new JSONArray();
        // The lookupKey argument is parsed as a URI and queried directly, so it must be the full
        // content URI string, not a bare key.
        Uri uri =
                Uri.parse(lookupKey);
        String[] projection = new String[]{"description"};

        Cursor cursor = context.getContentResolver().query(uri,
                projection, null, null, null);

        // Only the first row's description is used, giving a one-element array. When there is no
        // row, the method returns null rather than an empty array.
        if (cursor != null && cursor.moveToFirst()) {

            String description =
                    cursor.getString(cursor.getColumnIndexOrThrow("description"));
            descriptionsJsonArray.put(description);
            cursor.close();
            dataDescriptions = descriptionsJsonArray;
        } else {
            dataDescriptions = null;
            if (cursor != null) cursor.close();
        }

        return dataDescriptions;
    }

    public static SharedContact parseContactData(Context context, Uri selectedContactUri) {

        String lookupKey = null;
        SharedContact foundContact = null;
        String phoneNumber = "";
        String displayName ="";
        String imageUri ="";

        // A null projection returns every column of the picked contact's URI. The lookup key, name
        // and photo are then read by their platform column names.
        Cursor cursor = context.getContentResolver().query(
                selectedContactUri,
                null,
                null,
                null,
                null);

        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    lookupKey =
                            cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));


                    displayName =
                            cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    imageUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));


                    foundContact = new SharedContact();
                    foundContact.contactName = displayName;
                    foundContact.imageUri = imageUri;
                    String hasPhone =
                            cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    // HAS_PHONE_NUMBER is read as a string and parsed as an integer. Any value
                    // above zero triggers the phone lookup.
                    if (Integer.parseInt(hasPhone) > 0) {
                        // Extract phone number
                        Cursor phone= null;
                        try {
                            // Phone rows are found by the contact's lookup key. Only the first
                            // number returned is kept, and an empty string is used when there is
                            // none.
                            phone = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null, ContactsContract.Data.LOOKUP_KEY + " = ?", new String[]{lookupKey}, null);
                            if (phone != null && phone.moveToNext()) {
                                phoneNumber = phone.getString(phone.getColumnIndexOrThrow(
                                        ContactsContract.CommonDataKinds.Phone.NUMBER));
                            } else phoneNumber = "";
                        }finally {
                            // The phone cursor is closed in finally, so it is released even if
                            // reading the number throws.
                            if(phone!=null) phone.close();
                        }
                    } else {
                        phoneNumber = "";
                    }
                    // The main cursor is closed here on success and in the catch block on failure.
                    // When moveToFirst fails, no row exists and foundContact stays null.
                    cursor.close();
                    foundContact.contactNumber = phoneNumber;
                }
            }
        } catch (Exception e) {
            // If an exception occurs after the SharedContact was created, the method returns it
            // with its name and image but no number. lookupKey may already be set, so the data
            // phase below can still run.
            if(cursor!=null) cursor.close();
            e.printStackTrace();
        }

        // This second phase runs only when a lookup key was read. It collects every data row
        // (phones, emails and other MIME kinds) belonging to the contact.
        if(lookupKey != null){
            String[] projection = {ContactsContract.Contacts.Data._ID,
                    ContactsContract.Contacts.Data.MIMETYPE,
                    ContactsContract.Contacts.Data.DATA1,
                    ContactsContract.Contacts.Data.DATA2,
                    ContactsContract.Contacts.Data.DATA3,
                    ContactsContract.Contacts.Data.DATA4,
                    ContactsContract.Contacts.Data.DATA5,
                    ContactsContract.Contacts.Data.DATA6,
                    ContactsContract.Contacts.Data.DATA7,
                    ContactsContract.Contacts.Data.DATA8,
                    ContactsContract.Contacts.Data.DATA9,
                    ContactsContract.Contacts.Data.DATA10,
                    ContactsContract.Contacts.Data.DATA11,
                    ContactsContract.Contacts.Data.DATA12,
                    ContactsContract.Contacts.Data.DATA13,
                    ContactsContract.Contacts.Data.DATA14,
                    ContactsContract.Contacts.Data.DATA15
            };
            // The placeholder argument is overwritten with the lookup key before the query, so the
            // key is what gets bound.
            String selection = ContactsContract.Data.LOOKUP_KEY + " = ?";
            String[] selectionArgs = {""};
            selectionArgs[0] = lookupKey;

            // Sorting by MIMETYPE places rows of the same kind next to each other in contactData.
            Cursor c = context.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    ContactsContract.Contacts.Data.MIMETYPE);
            ArrayList<SharedContactData> contactData = new ArrayList<>();
            if(c!=null){
                try{
                    if(c.getCount()>0){
                        c.moveToFirst();
                        SharedContactData data;
                        while(!c.isAfterLast()){
                            String id = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.Data._ID));
                            String mimetype = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.Data.MIMETYPE));
                            String data1 = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.Data.DATA1));
                            String data2 = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.Data.DATA2));
                            String data3 = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.Data.DATA3));
                            String data4 = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.Data.DATA4));
                            String data5 = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.Data.DATA5));
                            String data6 = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.Data.DATA6));
                            String data7 = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.Data.DATA7));
                            String data8 = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.Data.DATA8));
                            String data9 = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.Data.DATA9));
                            String data10 = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.Data.DATA10));
                            String data11 = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.Data.DATA11));
                            String data12 = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.Data.DATA12));
                            String data13 = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.Data.DATA13));
                            String data14 = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.Data.DATA14));
                            // data15 is always passed as an empty string, whatever the provider
                            // holds in that column.
                            String data15 = "";
                            data = new SharedContactData(id, mimetype, data1, data2, data3, data4, data5, data6, data7, data8, data9, data10, data11, data12, data13, data14, data15);
                            contactData.add(data);
                            c.moveToNext();
                        }
                    }
                    c.close();
                }
                catch(Exception e){
                    e.printStackTrace();
                    if(!c.isClosed()){
                        c.close();
                    }
                }
            }

            // The collected rows are attached only when the first phase produced a SharedContact.
            // Otherwise null is returned even if data rows exist.
            if(foundContact!=null) foundContact.contactData = contactData;

        }
        return foundContact;
    }
}
