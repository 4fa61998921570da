/*
 * Signals whether a sender is typing in a conversation to a list of recipients, and converts to
 * and from JSON with the keys id, senderMsisdn, conversationId, recipientMsisdn and typing.
 * fromJson reads with opt methods, so missing string or boolean keys give empty strings and false
 * instead of throwing.
 */
package at.teltetia.android.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TypingEvent {

    /**
     * Fields start as empty strings, an empty list and false, so a default-built or partly parsed
     * event has no null fields.
     */
    private String id = "";
    private String senderMsisdn = "";
    private String conversationId = "";
    private ArrayList<String> recipientMsisdn = new ArrayList<String>();
    private boolean typing = false;

    public TypingEvent() {

    }

    /**
     * Keeps the caller's recipient list itself, not a copy.
     */
    public TypingEvent(String evtId,String conId, String senderMsisdn, ArrayList<String> recipientMsisdn, boolean typing){

        this.id = evtId;
        this.conversationId = conId;
        this.senderMsisdn = senderMsisdn;
        this.recipientMsisdn = recipientMsisdn;
        this.typing = typing;

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSenderMsisdn() {
        return senderMsisdn;
    }

    public void setSenderMsisdn(String senderNumber) {
        this.senderMsisdn = senderNumber;
    }

    public ArrayList<String> getRecipientMsisdn() {
        return recipientMsisdn;
    }

    public void setRecipientMsisdn(ArrayList<String> recipientNumber) {
        this.recipientMsisdn = recipientNumber;
    }

    public boolean isTyping() {
        return typing;
    }

    /**
     * Sets the typing flag that isTyping returns and toJson writes under "typing".
     */
    public void setType(boolean typingState) {
        this.typing = typingState;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public JSONObject toJson() {

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("id", this.id);
            jsonObject.put("senderMsisdn", this.senderMsisdn);
            jsonObject.put("conversationId", this.conversationId);
            jsonObject.put("recipientMsisdn", new JSONArray(this.recipientMsisdn));
            jsonObject.put("typing", this.typing);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * optString gives "" for a missing key, but optJSONArray gives null, so a missing
     * "recipientMsisdn" throws NullPointerException at length(). The catch prints it and returns
     * the event with id, sender and conversation set, the recipient list still empty and typing
     * still false. A non-string array element fails the cast and ends the same way.
     */
    public static TypingEvent fromJson(JSONObject jsonObject) {

        TypingEvent typingEvent = new TypingEvent();

        try {
            typingEvent.id = jsonObject.optString("id");
            typingEvent.senderMsisdn = jsonObject.optString("senderMsisdn");
            typingEvent.conversationId = jsonObject.optString("conversationId");
            JSONArray jsonArray = jsonObject.optJSONArray("recipientMsisdn");
            ArrayList<String> recArray = new ArrayList<String>();

            for (int i = 0; i < jsonArray.length(); i++) {
                recArray.add((String) jsonArray.get(i));
            }

            // The new list is assigned only after every element is copied, so a failure midway
            // leaves the empty default list in place.
            typingEvent.recipientMsisdn = recArray;

            typingEvent.typing = jsonObject.optBoolean("typing");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return typingEvent;
    }
}
