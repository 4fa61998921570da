/*
 * Describes a chat group with participants, recipients, an admin, a creation time and an optional
 * event pair holding the action and the affected member. The constructors differ in whether they
 * set the event pair and the recipient list. Parcel writing and reading share one field order,
 * with the pair sent as two strings. toJson exports the same fields under the server-style keys.
 */
package at.teltetia.android.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Group implements Parcelable {

	public String mId;
	public String mGroupName;
	public ArrayList<String> mParticipantsMsisdnList;
	public ArrayList<String> mRecipientsMsisdnList;
	public String mAdminMsisdn;
	public String mCreatedAt;
	public Pair<String, String > mGroupEventPair;

	public enum GroupEventType{NORMAL, CREATE_GROUP, MAKE_ADMIN_USER, ADD_USER, REMOVE_USER, CHANGE_NAME, LEFT_GROUP};

	/**
	 * This constructor leaves mGroupEventPair null, and getEventAction and getEventAffected
	 * dereference it.
	 */
	public Group(String id, String groupName, ArrayList<String> participantsMsisdnList, String adminMsisdn, String created_at) {
		this.mId = id;
		this.mParticipantsMsisdnList = participantsMsisdnList;
		this.mGroupName = groupName;
		this.mAdminMsisdn = adminMsisdn;
		this.mCreatedAt = created_at;

	}

	/**
	 * Only this constructor sets both the recipient list and the event pair.
	 */
	public Group(String id, String groupName, ArrayList<String> participantsMsisdnList, ArrayList<String> recipientsMsisdnList, String adminMsisdn, Pair<String, String> groupEventPair, String created_at) {
		this.mId = id;
		this.mGroupName = groupName;
		this.mParticipantsMsisdnList = participantsMsisdnList;
		this.mAdminMsisdn = adminMsisdn;
		this.mGroupEventPair = groupEventPair;
		this.mCreatedAt = created_at;
		this.mRecipientsMsisdnList = recipientsMsisdnList;

	}
	/**
	 * Leaves mRecipientsMsisdnList null.
	 */
	public Group(String id, String groupName, ArrayList<String> participantsMsisdnList, String adminMsisdn, Pair<String, String> groupEventPair, String created_at) {
		this.mId = id;
		this.mGroupName = groupName;
		this.mParticipantsMsisdnList = participantsMsisdnList;
		this.mAdminMsisdn = adminMsisdn;
		this.mGroupEventPair = groupEventPair;
		this.mCreatedAt = created_at;

	}

	public Group() {
	}

	public String getmId() {
		return mId;
	}

	public void setmId(String mId) {
		this.mId = mId;
	}

	public String getmGroupName() {
		return mGroupName;
	}

	public void setmGroupName(String mGroupName) {
		this.mGroupName = mGroupName;
	}

	public ArrayList<String> getmParticipantsMsisdnList() {
		return mParticipantsMsisdnList;
	}

	public void setmParticipantsMsisdnList(ArrayList<String> mParticipantsMsisdnList) {
		this.mParticipantsMsisdnList = mParticipantsMsisdnList;
	}

	public ArrayList<String> getmRecipientsMsisdnList() {
		return mRecipientsMsisdnList;
	}

	public void setmRecipientsMsisdnList(ArrayList<String> mRecipientsMsisdnList) {
		this.mRecipientsMsisdnList = mRecipientsMsisdnList;
	}

	public String getmAdminMsisdn() {
		return mAdminMsisdn;
	}

	public void setmAdminMsisdn(String mAdminMsisdn) {
		this.mAdminMsisdn = mAdminMsisdn;
	}

	public String getmCreatedAt() {
		return mCreatedAt;
	}

	public void setmCreatedAt(String mCreatedAt) {
		this.mCreatedAt = mCreatedAt;
	}

	public String getEventAction(){
		return mGroupEventPair.first;
	}

	public String getEventAffected(){
		return mGroupEventPair.second;
	}

	public Group(Parcel pc) {
		this.readFromParcel(pc);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.mId);
		dest.writeString(this.mGroupName);
		// ArrayList is Serializable, so the lists go through writeSerializable and are cast back
		// on read.
		dest.writeSerializable(this.mParticipantsMsisdnList);
		dest.writeSerializable(this.mRecipientsMsisdnList);
		dest.writeString(this.mAdminMsisdn);
		dest.writeString(this.mCreatedAt);
		// Both parts of the pair are always written; a missing pair is written as two nulls for a
		// plain group.
		dest.writeString(this.mGroupEventPair != null ? this.mGroupEventPair.first : null);
		dest.writeString(this.mGroupEventPair != null ? this.mGroupEventPair.second : null);
	}

	public void readFromParcel(Parcel pc) {
		this.mId = pc.readString();
		this.mGroupName = pc.readString();
		// Unchecked cast, which relies on writeToParcel having put an ArrayList of Strings at this
		// position.
		this.mParticipantsMsisdnList = (ArrayList<String>)pc.readSerializable();
		this.mRecipientsMsisdnList = (ArrayList<String>)pc.readSerializable();
		this.mAdminMsisdn = pc.readString();
		this.mCreatedAt = pc.readString();
		// Java evaluates arguments left to right, so the first string read becomes first (the
		// action) and the second becomes second (the affected member), matching the write order.
		// A pair written as two nulls reads back as no pair.
		this.mGroupEventPair = Pair.create(pc.readString(), pc.readString());
		// Also treats a pair created with two null parts as no pair.
		if (this.mGroupEventPair.first == null && this.mGroupEventPair.second == null)
			this.mGroupEventPair = null;
	}

	/**
	 * The Parcelable framework looks up this static field by name to rebuild groups.
	 */
	public static final Creator<Group>  CREATOR = new Creator<Group>() {

		@Override
		public Group createFromParcel(Parcel source) {
			return new Group(source);
		}

		@Override
		public Group[] newArray(int size) {
			return new Group[size];
		}
	};

	public JSONObject toJson() {
		JSONObject group = new JSONObject();
		try {
			group.put("id", this.mId);
			// Copies the list elements into JSON arrays, which are stored under "msisdns" and
			// "recipients".
			JSONArray msisdnArray = new JSONArray(this.mParticipantsMsisdnList);
			JSONArray recipientsArray = new JSONArray(this.mRecipientsMsisdnList);
			group.put("msisdns", msisdnArray);
			group.put("recipients", recipientsArray);
			group.put("groupname", this.mGroupName);
			group.put("adminmsisdn", this.mAdminMsisdn);
			group.put("created_at", this.mCreatedAt);
			// JSONObject.put with a null value removes the key, so a group without an event pair
			// has no event keys in its JSON.
			group.put("event_pair_action", this.mGroupEventPair != null ? this.mGroupEventPair.first : null);
			group.put("event_pair_affected", this.mGroupEventPair != null ? this.mGroupEventPair.second : null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return group;
	}

}
