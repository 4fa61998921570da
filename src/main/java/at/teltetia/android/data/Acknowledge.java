/*
 * Holds a message acknowledgement (id, sender number, recipient numbers and a type string) and
 * converts it to and from JSON. Both directions use the keys ackId, senderMsisdn, recipientMsisdn
 * and type.
 */
package at.teltetia.android.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Acknowledge {

	private String ackId = "";
	private String senderMsisdn = "";
	private ArrayList<String> recipientMsisdn = new ArrayList<String>();
	private String type = "";

	public static enum ACK_TYPE {DELIVER, READ};

	/**
	 * Used by fromJson, which fills the fields directly.
	 */
	private Acknowledge() {
	}

	public Acknowledge(String ackId, String senderMsisdn, ArrayList<String> recipientMsisdn, String type) {
		this.ackId = ackId;
		this.senderMsisdn = senderMsisdn;
		// The caller's list is kept by reference, so later changes to it show up here.
		this.recipientMsisdn = recipientMsisdn;
		this.type = type;
	}

	public String getAckId() {
		return ackId;
	}

	public void setAckId(String ackId) {
		this.ackId = ackId;
	}

	public String getSenderMsisdn() {
		return senderMsisdn;
	}

	public void setSenderMsisdn(String senderMsisdn) {
		this.senderMsisdn = senderMsisdn;
	}

	public ArrayList<String> getRecipientMsisdn() {
		return recipientMsisdn;
	}

	public void setRecipientMsisdn(ArrayList<String> recipientMsisdn) {
		this.recipientMsisdn = recipientMsisdn;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public JSONObject toJson() {
		JSONObject ack = new JSONObject();
		try {
			ack.put("ackId", ackId);
			ack.put("senderMsisdn", senderMsisdn);
			JSONArray recipientsH = new JSONArray();
			// Each number goes in as its own element of the "recipientMsisdn" array.
			for (String recipient : this.recipientMsisdn) {
				recipientsH.put(recipient);
			}
			ack.put("recipientMsisdn", recipientsH);
			ack.put("type", type);
		} catch (JSONException e) {
			// On a JSON failure, the object is returned with only the keys put so far.
			e.printStackTrace();
		}
		return ack;
	}

	/**
	 * Builds a new instance and leaves this one unchanged. optString gives "" for missing keys. If
	 * the array is missing or holds a non-string, the exception is caught, leaving recipients as
	 * an empty list and type as "".
	 */
	public Acknowledge fromJson(JSONObject jsonObject){
		Acknowledge ack = new Acknowledge();

		try {
			ack.ackId = jsonObject.optString("ackId");
			ack.senderMsisdn = jsonObject.optString("senderMsisdn");
			JSONArray recipients = jsonObject.optJSONArray("recipientMsisdn");
			ArrayList<String> recipientsList = new ArrayList<>();
			for(int i = 0; i < recipients.length(); i++){
				recipientsList.add((String) recipients.get(i));
			}
			ack.recipientMsisdn = recipientsList;
			ack.type = jsonObject.optString("type");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ack;
	}
}
