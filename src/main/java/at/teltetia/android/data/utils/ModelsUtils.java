package at.teltetia.android.data.utils;

import android.content.Context;
import android.text.TextUtils;

import at.teltetia.android.R;
import at.teltetia.android.application.PreferencesManager;
import at.teltetia.android.data.Contact;
import at.teltetia.android.data.Conversation;
import at.teltetia.android.data.Group;
import at.teltetia.android.db.query.AstroQueries;
import at.teltetia.android.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds model objects that are not read from the database.
 */
public class ModelsUtils {

    // The bot's number; Message.isBot checks for it
    private static final String BOT_MSISDN = "43753";
    // Contact.isBot checks for this name
    private static final String BOT_NAME = "Astrobot";

    public static Contact createBotContact(Context context) {
        Contact contact = new Contact();
        contact.name = BOT_NAME;
        contact.msisdn = BOT_MSISDN;
        contact.contactNumber = BOT_MSISDN;
        contact.isAstroUser = true;
        return contact;
    }

    /**
     * A new one-to-one conversation with a fresh id; nobody is typing.
     */
    public static Conversation createConversation(String msisdn, String name) {
        HashMap<String, Boolean> typingMap = new HashMap<>();
        typingMap.put(msisdn, false);
        return new Conversation(UUID.randomUUID().toString(),
                new ArrayList<>(Collections.singletonList(msisdn)), typingMap, name,
                DateTimeUtils.getJavaScriptFriendlyDateString(), false);
    }

    /**
     * The group's conversation has the group id as its id.
     */
    public static Conversation createConversation(Group group) {
        HashMap<String, Boolean> typingMap = new HashMap<>();
        ArrayList<String> members = group.mParticipantsMsisdnList == null
                ? new ArrayList<String>() : new ArrayList<>(group.mParticipantsMsisdnList);
        for (String member : members) {
            typingMap.put(member, false);
        }
        return new Conversation(group.mId, members, typingMap, group.mGroupName,
                DateTimeUtils.getJavaScriptFriendlyDateString(), true);
    }

    /**
     * The stored contact, or a new one named by its msisdn.
     */
    public static Contact getContactOrCreateOne(Context context, String msisdn) {
        Contact contact = AstroQueries.queryContactWithPhoneNumber(context, msisdn);
        if (contact == null) {
            contact = new Contact();
            contact.msisdn = msisdn;
            contact.name = msisdn;
        }
        return contact;
    }

    /**
     * Reads the typing column, e.g. {"0043...":true}. Never null.
     */
    public static HashMap<String, Boolean> getMapFromTypingArray(String typingJson) {
        HashMap<String, Boolean> typingMap = new HashMap<>();
        if (typingJson == null || typingJson.isEmpty()) {
            return typingMap;
        }
        try {
            JSONObject json = new JSONObject(typingJson);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                typingMap.put(key, json.optBoolean(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return typingMap;
    }

    /**
     * "" when none of the members other than the user is typing. A one-to-one conversation gets
     * the plain typing status; a group names who types, as ChatActivity does.
     */
    public static String getTypingTextFromConversation(Context context, Conversation conversation, ArrayList<String> members) {
        if (conversation == null || conversation.typingMap == null || members == null) {
            return "";
        }
        String userMsisdn = PreferencesManager.getInstance(context).getUserMsisdn();
        ArrayList<String> typingNames = new ArrayList<>();
        for (String member : members) {
            Boolean typing = conversation.typingMap.get(member);
            if (typing != null && typing && !member.equals(userMsisdn)) {
                typingNames.add(getContactOrCreateOne(context, member).name);
            }
        }
        if (typingNames.isEmpty()) {
            return "";
        }
        if (conversation.groupId == null || conversation.groupId.isEmpty()) {
            return context.getString(R.string.contact_status_typing);
        }
        StringBuilder text = new StringBuilder(TextUtils.join(" & ", typingNames));
        text.append(" ");
        text.append(context.getString(typingNames.size() == 1 ? R.string.conversation_contact_typing : R.string.conversation_contacts_typing));
        return text.toString();
    }
}
