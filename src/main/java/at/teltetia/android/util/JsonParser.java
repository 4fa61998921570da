/*
 * Converts app models to and from the JSON or list text kept in the database and exchanged with
 * the server: group members, group events, whole groups, recipient lists, contact numbers,
 * products, bot replies and user preferences. The list readers share splitList, which accepts both
 * JSON array text and ArrayList.toString() text, and groupFromJson uses toList so missing arrays
 * become empty lists. Parse errors are caught and printed in most methods, which then return null,
 * the raw text or a partly filled object; contactsToJSON and jsonToProduct throw JSONException
 * instead.
 */
package at.teltetia.android.util;

import android.content.Context;
import android.util.Pair;

import at.teltetia.android.application.PreferencesManager;
import at.teltetia.android.data.Contact;
import at.teltetia.android.data.Group;
import at.teltetia.android.data.Message;
import at.teltetia.android.data.PhoneNumber;
import at.teltetia.android.data.Product;
import at.teltetia.android.server.RequestConstants;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts models to and from the JSON stored in the database and exchanged with the server.
 */
public class JsonParser {

    // Same keys as Group.toJson
    private static final String GROUP_ID = "id";
    private static final String GROUP_MSISDNS = "msisdns";
    private static final String GROUP_RECIPIENTS = "recipients";
    private static final String GROUP_NAME = "groupname";
    private static final String GROUP_ADMIN = "adminmsisdn";
    private static final String GROUP_CREATED_AT = "created_at";
    /**
     * These two keys name the fields of a standalone event object and are also read as top-level
     * keys of a group object.
     */
    private static final String EVENT_PAIR_ACTION = "event_pair_action";
    private static final String EVENT_PAIR_AFFECTED = "event_pair_affected";

    public static JSONArray groupMembersToJson(ArrayList<String> members) {
        // Elements keep the list's order; groupMembersFromJson reads this text back through
        // splitList.
        return new JSONArray(members);
    }

    /**
     * Accepts the stored JSON array text, e.g. ["0043...","0043..."], and the same text already
     * stripped of brackets and quotes.
     */
    public static ArrayList<String> groupMembersFromJson(String members) {
        return splitList(members);
    }

    /**
     * A null pair gives an empty object, which groupEventFromJson turns back into null.
     */
    public static JSONObject groupEventToJson(Pair<String, String> groupEvent) {
        JSONObject eventJson = new JSONObject();
        if (groupEvent != null) {
            try {
                // A null action leaves no action key, so groupEventFromJson later reads this
                // object as no event.
                eventJson.put(EVENT_PAIR_ACTION, groupEvent.first);
                eventJson.put(EVENT_PAIR_AFFECTED, groupEvent.second);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return eventJson;
    }

    public static Pair<String, String> groupEventFromJson(String groupEvent) {
        if (groupEvent == null || groupEvent.isEmpty()) {
            return null;
        }
        try {
            JSONObject eventJson = new JSONObject(groupEvent);
            // An object without the action key, such as the empty one written for a null pair,
            // counts as no event.
            if (!eventJson.has(EVENT_PAIR_ACTION)) {
                return null;
            }
            return Pair.create(eventJson.getString(EVENT_PAIR_ACTION), eventJson.optString(EVENT_PAIR_AFFECTED, null));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Inverse of Group.toJson. Null for a null object.
     */
    public static Group groupFromJson(JSONObject groupJson) {
        if (groupJson == null) {
            return null;
        }
        // The event is read from top-level keys of the group object, not from a nested object;
        // without the action key the group gets a null event.
        Pair<String, String> eventPair = null;
        if (groupJson.has(EVENT_PAIR_ACTION)) {
            eventPair = Pair.create(groupJson.optString(EVENT_PAIR_ACTION, null), groupJson.optString(EVENT_PAIR_AFFECTED, null));
        }
        // Missing string keys become null, while missing or non-array member fields become empty
        // lists through toList.
        return new Group(groupJson.optString(GROUP_ID, null),
                groupJson.optString(GROUP_NAME, null),
                toList(groupJson.optJSONArray(GROUP_MSISDNS)),
                toList(groupJson.optJSONArray(GROUP_RECIPIENTS)),
                groupJson.optString(GROUP_ADMIN, null),
                eventPair,
                groupJson.optString(GROUP_CREATED_AT, null));
    }

    /**
     * The column holds ArrayList.toString() text such as "[0043..., 0043...]", not JSON.
     */
    public static ArrayList<String> recipientsFromJson(String recipients) {
        return splitList(recipients);
    }

    /**
     * The msisdns of all numbers of the contacts, each once.
     */
    public static JSONArray contactsToJSON(ArrayList<Contact> contacts) throws JSONException {
        // The set drops duplicates but keeps first-seen order: a contact with msisdn A and numbers
        // A and B, then one with number B, gives [A, B].
        LinkedHashSet<String> msisdns = new LinkedHashSet<>();
        for (Contact contact : contacts) {
            if (contact.msisdn != null && !contact.msisdn.isEmpty()) {
                msisdns.add(contact.msisdn);
            }
            for (PhoneNumber phoneNumber : contact.getPhoneNumberList()) {
                String number = phoneNumber.getFormattedNumber();
                if (number != null && !number.isEmpty()) {
                    msisdns.add(number);
                }
            }
        }
        JSONArray contactsJson = new JSONArray();
        int i = 0;
        for (String msisdn : msisdns) {
            // Indexes count up from 0, so each put appends in the set's order.
            contactsJson.put(i++, msisdn);
        }
        return contactsJson;
    }

    public static Product jsonToProduct(JSONObject productJson) throws JSONException {
        return new Product(productJson.getString("sku"), productJson.getInt("credits"),
                productJson.getDouble("value"), productJson.getString("currency"));
    }

    /**
     * Bot messages from the history can hold the bot's reply as {"botResponse": "..."}; the reply
     * text is shown. Plain text is returned as it is.
     */
    public static String parseBotMessage(Context context, Message message) {
        String text = message.text;
        // Only the start is checked; text like "{hi" fails to parse, the exception is caught and
        // the raw text is returned.
        if (text != null && text.trim().startsWith("{")) {
            try {
                JSONObject botJson = new JSONObject(text);
                if (botJson.has("botResponse")) {
                    // An object without botResponse falls through to the raw text as well.
                    return botJson.getString("botResponse");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return text;
    }

    /**
     * Several bot messages come either as a JSON array of texts or as lines; empty ones are
     * dropped.
     */
    public static String[] parseMessagesFromBot(String botResponse) {
        ArrayList<String> messages = new ArrayList<>();
        if (botResponse != null) {
            String[] parts;
            try {
                // Text that is not a JSON array falls back to a newline split, e.g. "Hi\n\nBye"
                // gives [Hi, Bye].
                JSONArray array = new JSONArray(botResponse);
                parts = new String[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    // Non-string elements become their text form, e.g. the number 1 becomes "1".
                    parts[i] = array.optString(i);
                }
            } catch (JSONException e) {
                parts = botResponse.split("\n");
            }
            for (String part : parts) {
                if (!part.trim().isEmpty()) {
                    messages.add(part.trim());
                }
            }
        }
        // A null response gives an empty array, never null.
        return messages.toArray(new String[messages.size()]);
    }

    /**
     * The user's settings as sent to POST /preferences.
     */
    public static JSONObject preferenceToJson(Context context) {
        PreferencesManager preferencesManager = PreferencesManager.getInstance(context);
        JSONObject preferences = new JSONObject();
        try {
            preferences.put(RequestConstants.DEVICE_ID, preferencesManager.getUserDeviceId());
            preferences.put(RequestConstants.NOTIFICATIONS_PREF, preferencesManager.isNotificationEnabled());
            preferences.put(RequestConstants.DAILY_REWARDS_NOTIFICATION_ENABLED, preferencesManager.isFreeCreditsBadgeEnabled());
            // If a put throws, the object is returned holding only the keys put before it.
            preferences.put(RequestConstants.BLOCKED_MSISDN, new JSONArray(preferencesManager.getBlockedUsers()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return preferences;
    }

    private static ArrayList<String> toList(JSONArray array) {
        // A null array gives an empty list.
        ArrayList<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        }
        return list;
    }

    // "[a, b]", "[\"a\",\"b\"]" and "a,b" all give [a, b]
    private static ArrayList<String> splitList(String text) {
        ArrayList<String> list = new ArrayList<>();
        if (text == null) {
            return list;
        }
        // Brackets and quotes are removed anywhere in the text, not only at its ends, so ["a","b"]
        // becomes a,b before splitting.
        String cleaned = text.replace("[", "").replace("]", "").replace("\"", "");
        for (String item : cleaned.split(",")) {
            // Blank pieces are skipped, so "[]" or "" gives an empty list and "a,,b" gives [a, b].
            if (!item.trim().isEmpty()) {
                list.add(item.trim());
            }
        }
        return list;
    }
}
