package at.teltetia.android.util;

import android.content.Context;

import at.teltetia.android.data.Message;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageEventParser {

    /**
     * Reads a message event from the socket. The sender wrote it with incoming false, so it is
     * marked incoming here unless the user sent it from another session. A "group" object makes it
     * a group message. Null when the text is not a JSON object.
     */
    public static Message parseIncomingMessageEvent(Context context, String userMsisdn, String json) {
        JSONObject messageJson;
        try {
            messageJson = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        Message message = new Message(messageJson);
        JSONObject groupJson = messageJson.optJSONObject("group");
        if (groupJson != null) {
            message.group = JsonParser.groupFromJson(groupJson);
        }
        message.incoming = message.senderMsisdn == null || !message.senderMsisdn.equals(userMsisdn);
        return message;
    }
}
