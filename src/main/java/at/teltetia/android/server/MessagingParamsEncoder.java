/*
 * Turns a Message into the JSON body the server expects for chat and SMS sends.
 * getChatRequestParams fills the shared fields: content, ids, sender, recipients or group,
 * timestamp and media details. getSmsRequestParams starts from that object and replaces the
 * "message" value, adding a caption for SMS. A JSONException stops filling, and the fields put so
 * far are returned.
 */
package at.teltetia.android.server;

import at.teltetia.android.data.Message;
import at.teltetia.android.util.DateTimeUtils;
import at.teltetia.android.util.SecurityUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encode Sms Message to coresponding json format for server
 */
public class MessagingParamsEncoder {

    public static JSONObject getChatRequestParams(Message msg) {
        JSONObject params = new JSONObject();
        try {

            if (msg.isMedia()) {
                String imageUrl = msg.url;
                // Media messages send their URL as the content with newlines removed, while text
                // messages send Base64 text.
                imageUrl = imageUrl.replaceAll("\n", "");
                params.put("message", imageUrl);
            } else {
                params.put("message", SecurityUtils.encodeMessageToBase64(msg.text));
            }

            params.put("id", msg.id);
            params.put("numberType", msg.type);
            params.put("statusCode", 0);
            params.put("sender", msg.senderMsisdn);

            // The group form is used only when the message is a group message and its group id is
            // non-empty; otherwise the recipient list on the message is sent.
            if (msg.isGroupMessage() && !msg.group.mId.isEmpty()) {
                params.put("recipient", msg.group.mParticipantsMsisdnList);
                params.put("group", msg.group.toJson());
            } else {
                params.put("recipient", msg.recipientMsisdn);
            }

            params.put("sentOn", DateTimeUtils.getJavaScriptFriendlyDateString());
            params.put("conversationId", msg.conversationId);
            // A null URL is sent as an empty string so the key is always present, while local_uri
            // is added only when a local path exists.
            params.put(RequestConstants.URL, msg.url == null ? "" : msg.url);
            params.put("preview_url", msg.previewUrl);
            params.put("duration", msg.duration);

            if(msg.localPathUri != null && !msg.localPathUri.isEmpty()) {
                params.put("local_uri", msg.localPathUri);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return params;
    }

    /**
     * Every branch replaces "message" with the Base64 text, so for a media message the URL set by
     * getChatRequestParams is overwritten.
     */
    public static JSONObject getSmsRequestParams(Message msg) {
        JSONObject params = getChatRequestParams(msg);
        try {

            String messageText = msg.text;
            // Anonymous and plain SMS both get the "Astro Chat" caption; other messages get no
            // caption.
            if (msg.isSmsAnonymous()) {
                params.put("smsCaption", "Astro Chat");
                params.put("message", SecurityUtils.encodeMessageToBase64(msg.text));
            } else if (msg.isSMS()) {
                params.put("smsCaption", "Astro Chat");
                params.put("message", SecurityUtils.encodeMessageToBase64(msg.text));
            } else {
                params.put("message", SecurityUtils.encodeMessageToBase64(messageText));
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return params;
    }
}
