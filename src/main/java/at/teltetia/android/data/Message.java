/*
 * Holds one chat message (sender, recipients, text, type, status, media fields and an optional
 * group) and converts it to and from JSON, an Android Parcel and several constructors. The JSON
 * constructor and toJson use the same keys, including "preview_url" for previewUrl. writeToParcel
 * and readFromParcel must keep the same field order. The is... checks compare the string fields
 * type and messageStatus with names from the Type and MessageState enums, so those strings must be
 * set, spelled as the enum names, before any check is called. A message counts as a group message
 * only when group is non-null.
 */
package at.teltetia.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message implements Parcelable {

    public static final String DOWNLOADED = "DOWNLOADED";
    public static final String DELIVERED = "DELIVERED";
    public static final String FAILED = "FAILED";
    /**
     * RECEIVED is the same string as DOWNLOADED, "DOWNLOADED"; isReceived does not use these
     * constants and compares with MessageState.RECEIVED, whose name is "RECEIVED".
     */
    public static final String RECEIVED = DOWNLOADED;
    public static final String READ = "READ";

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
    public boolean incoming;
    public String id;
    /**
     * Starts as an empty list so the JSON constructor can append to it; the other constructors
     * replace it with a list from the caller.
     */
    public ArrayList<String> recipientMsisdn = new ArrayList<String>();
    public String senderMsisdn;
    public String text;
    public String type;
    public String timestamp;
    public String messageStatus;
    public String conversationId;
    /**
     * Media fields default to empty strings and 0, and a message keeps these values when built by
     * a constructor that does not take them.
     */
    public String url = "";
    public String previewUrl = "";
    public String localPathUri = "";
    public int duration = 0;
    public Group group;

    public Message() {

    }

    public Message(Parcel in) {
        readFromParcel(in);
    }

    /**
     * In this status-only form, type, text and conversationId stay null, so the type checks throw
     * NullPointerException on such an object until type is set.
     */
    public Message(String messageId, ArrayList<String> recipientMsisdn, String senderNumber, String messageStatus) {
        this.id = messageId;
        this.senderMsisdn = senderNumber;
        this.recipientMsisdn = recipientMsisdn;
        this.messageStatus = messageStatus;
    }

    /**
     * getString, getBoolean and getJSONArray throw JSONException when a key is missing, and the
     * catch only prints it. The object keeps every field assigned before the failing key and the
     * defaults after it. For example, without "url", id through conversationId are set, url,
     * previewUrl and localPathUri stay "", and duration stays 0. Only "duration" is optional.
     */
    public Message(JSONObject jsonObject) {
        try {
            this.id = jsonObject.getString("id");
            this.text = jsonObject.getString("text");
            this.incoming = jsonObject.getBoolean("incoming");
            this.senderMsisdn = jsonObject.getString("senderMsisdn");
            this.type = jsonObject.getString("type");

            JSONArray receipientJsonArray = jsonObject.getJSONArray("recipientMsisdn");
            for (int i = 0; i < receipientJsonArray.length(); i++) {
                // The cast throws ClassCastException, which the JSONException catch does not
                // handle, if an array element is not a string.
                this.recipientMsisdn.add((String) receipientJsonArray.get(i));
            }

            this.timestamp = jsonObject.getString("timestamp");
            this.messageStatus = jsonObject.getString("messageStatus");
            this.conversationId = jsonObject.getString("conversationId");
            //media
            this.url = jsonObject.getString("url");
            this.previewUrl = jsonObject.getString("preview_url");
            this.localPathUri = jsonObject.getString("localPathUri");
            if (jsonObject.has("duration")) {
                this.duration = jsonObject.getInt("duration");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the caller's recipient list itself, not a copy, so later changes to that list show in
     * this message; media fields keep their defaults and group stays null.
     */
    public Message(boolean incoming, String senderNumber, ArrayList<String> recipientMsisdn, String type, String text, String messageId, String conversationId, String timestamp, String messageStatus) {
        this.incoming = incoming;
        this.id = messageId;
        this.senderMsisdn = senderNumber;
        this.recipientMsisdn = recipientMsisdn;
        this.type = type;
        this.text = text;
        this.messageStatus = messageStatus;
        this.conversationId = conversationId;
        this.timestamp = timestamp;
    }

    public Message(boolean incoming, String senderNumber, ArrayList<String> recipientMsisdn, String type, String text, String messageId, String conversationId, String timestamp, String messageStatus, String url, String previewUrl, String localPathUri, int duration) {
        this.incoming = incoming;
        this.id = messageId;
        this.senderMsisdn = senderNumber;
        this.recipientMsisdn = recipientMsisdn;
        this.type = type;
        this.text = text;
        this.messageStatus = messageStatus;
        this.conversationId = conversationId;
        this.timestamp = timestamp;
        this.url = url;
        this.previewUrl= previewUrl;
        this.localPathUri = localPathUri;
        this.duration = duration;
    }

    /**
     * Takes the recipients from the group, so group must be non-null; storing the group is what
     * makes isGroupMessage true.
     */
    public Message(boolean incoming, String senderMsisdn, Group group, String type, String text, String messageId, String conversationId, String timestamp, String messageStatus, String url, String previewUrl, String localPathUri, int duration) {
        this.incoming = incoming;
        this.id = messageId;
        this.senderMsisdn = senderMsisdn;
        this.group = group;
        this.recipientMsisdn = group.getmRecipientsMsisdnList();
        this.type = type;
        this.text = text;
        this.messageStatus = messageStatus;
        this.conversationId = conversationId;
        this.timestamp = timestamp;
        this.url = url;
        this.previewUrl= previewUrl;
        this.localPathUri = localPathUri;
        this.duration = duration;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (incoming ? 1 : 0));
        dest.writeString(this.id);
        dest.writeString(this.conversationId);
        dest.writeList(this.recipientMsisdn);
        // writeParcelable accepts a null group and readParcelable then returns null, so messages
        // without a group survive the round trip.
        dest.writeParcelable(group, flags);
        dest.writeString(this.senderMsisdn);
        dest.writeString(this.text);
        dest.writeString(this.type);
        dest.writeString(this.timestamp);
        dest.writeString(this.messageStatus);
        dest.writeString(this.url);
        dest.writeString(this.previewUrl);
        dest.writeString(this.localPathUri);
        dest.writeInt(this.duration);
    }

    public void readFromParcel(Parcel in) {
        this.incoming = in.readByte() != 0;
        this.id = in.readString();
        this.conversationId = in.readString();
        // A null class loader is enough here because the list holds only strings.
        this.recipientMsisdn = in.readArrayList(null);
        // Passing Group's own class loader lets the group's Parcelable class be found when
        // unparceling.
        this.group = in.readParcelable(Group.class.getClassLoader());
        this.senderMsisdn = in.readString();
        this.text = in.readString();
        this.type = in.readString();
        this.timestamp = in.readString();
        this.messageStatus = in.readString();
        this.url = in.readString();
        this.previewUrl = in.readString();
        this.localPathUri = in.readString();
        this.duration = in.readInt();
    }

    /**
     * Writes the keys the JSON constructor reads, plus "group" when a group is set; putOpt leaves
     * that key out if group.toJson() returns null. If a put fails, the JSONException is printed
     * and the object holds only the keys added before the failure.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("id", this.id);
            jsonObject.put("text", this.text);
            jsonObject.put("incoming", this.incoming);
            jsonObject.put("senderMsisdn", this.senderMsisdn);
            jsonObject.put("type", this.type);
            jsonObject.put("recipientMsisdn", new JSONArray(this.recipientMsisdn));
            jsonObject.put("timestamp", this.timestamp);
            jsonObject.put("messageStatus", this.messageStatus);
            jsonObject.put("url", this.url);
            jsonObject.put("preview_url", this.previewUrl);
            jsonObject.put("localPathUri", this.localPathUri);
            jsonObject.put("duration", this.duration);
            jsonObject.put("conversationId", this.conversationId);
            if (group != null) {
                jsonObject.putOpt("group", group.toJson());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public void setMessageStatus(String status) {

        this.messageStatus = status;

    }

    /**
     * Each type check uses exact, case-sensitive equals, so "CHAT" satisfies isChat but "chat"
     * does not; a null type throws NullPointerException.
     */
    public boolean isChat() {

        return type.equals(Type.CHAT.name());
    }

    public boolean isSMS() {

        return type.equals(Type.SMS.name());
    }

    public boolean isLocation() {

        return type.equals(Type.LOCATION.name());
    }

    public boolean isVoice() {

        return type.equals(Type.VOICE.name());
    }

    public boolean isAudio() {

        return type.equals(Type.AUDIO.name());
    }

    public boolean isPDF() {

        return type.equals(Type.PDF.name());
    }

    public boolean isVCard() {

        return type.equals(Type.VCARD.name());
    }

    public boolean isMedia() {

        return type.equals(Type.MEDIA.name());
    }

    public boolean isInvitation() {

        return type.equals(Type.INVITATION.name());
    }

    public boolean isSmsAnonymous() {

        return type.equals(Type.SMS_ANONYMOUS.name());
    }

    /**
     * Status checks work the same way on messageStatus, which must be non-null.
     */
    public boolean isRead() {

        return messageStatus.equals(MessageState.READ.name());
    }

    public boolean isFailed() {

        return messageStatus.equals(MessageState.FAILED.name());
    }

    public boolean isDelivered() {

        return messageStatus.equals(MessageState.DELIVERED.name());
    }

    public boolean isSent() {

        return messageStatus.equals(MessageState.SENT.name());
    }

    public boolean isPending() {

        return messageStatus.equals(MessageState.PENDING.name());
    }

    public boolean isDownloaded() {

        return messageStatus.equals(MessageState.DOWNLOADED.name());
    }

    public boolean isReceived() {

        return messageStatus.equals(MessageState.RECEIVED.name());
    }

    /**
     * True only for a group whose event pair is set and whose event action is anything other than
     * NORMAL. isGroupNormal covers the NORMAL case, and both return false when there is no group
     * or no event pair.
     */
    public boolean hasGroupActionEvent() {


        return group != null && group.mGroupEventPair != null && !group.getEventAction().equals(Group.GroupEventType.NORMAL.name());

    }

    public boolean isGroupNormal() {

        return (group != null && group.mGroupEventPair != null && group.getEventAction().equals(Group.GroupEventType.NORMAL.name()));
    }

    public boolean isGroupMessage() {
        return (group != null);
    }

    /**
     * Matches the sender ignoring case, or any recipient exactly, against one fixed number string;
     * senderMsisdn must be non-null.
     */
    public boolean isBot() {

        return (this.senderMsisdn.equalsIgnoreCase("43753") || recipientMsisdn.contains("43753")) ? true : false;

    }

    public enum MessageState {PENDING, SENT, DELIVERED, READ, FAILED, DOWNLOADED, RECEIVED}

    public enum Type {CHAT, SMS, MEDIA, INVITATION, SMS_ANONYMOUS, DELIVERY, TYPING, LOCATION, VCARD, VOICE, AUDIO, PDF}

}
