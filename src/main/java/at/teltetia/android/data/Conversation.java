/*
 * Holds a conversation's id, members, display name, latest update and per-member typing flags, and
 * parcels them. groupId is set only for group conversations, where it equals the id.
 */
package at.teltetia.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Conversation implements Parcelable {

	public String id;
	public ArrayList<String> conversationMembers;
	public String latestUpdate;
	public String groupId;
	public String conversationMembersName;
	/**
	 * Initialised so readFromParcel can add entries. The six-argument constructor replaces it with
	 * the caller's map.
	 */
	public HashMap<String,Boolean> typingMap = new HashMap<>();

	public Conversation() {
	}

	public Conversation(Parcel pc) {
		this.readFromParcel(pc);
	}

	public Conversation(String id, ArrayList<String> conversationMembers, HashMap<String, Boolean> typingMap, String conversationMembersName, String latestUpdate, boolean isGroup) {
		this.id = id;
		this.conversationMembers = conversationMembers;
		this.latestUpdate = latestUpdate;
		this.conversationMembersName = conversationMembersName;
		this.typingMap = typingMap;
		// groupId is null for one-to-one conversations.
		if(isGroup) this.groupId = id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.id);
		// Read back by readArrayList with a null class loader, which is enough for the String
		// members.
		dest.writeList(this.conversationMembers);
		dest.writeString(this.conversationMembersName);
		dest.writeString(this.latestUpdate);
		dest.writeString(this.groupId);
		// The count goes first so the reader knows how many key/byte pairs follow. An empty map
		// writes only the 0.
		dest.writeInt(this.typingMap.size());
		if(this.typingMap.size()>0){
			for(Map.Entry<String, Boolean> entry : this.typingMap.entrySet()) {
				String key = entry.getKey();
				Boolean value = entry.getValue();
				dest.writeString(key);
				dest.writeByte((byte)(value ? 1 : 0));
			}
		}
	}

	/**
	 * Adds to the existing map rather than replacing it. When called from the Parcel constructor,
	 * that map is empty.
	 */
	public void readFromParcel(Parcel pc) {
		this.id = pc.readString();
		this.conversationMembers = pc.readArrayList(null);
		this.conversationMembersName = pc.readString();
		this.latestUpdate = pc.readString();
		this.groupId = pc.readString();
		int mapSize = pc.readInt();
		for(int i = 0; i<mapSize; i++){
			String key = pc.readString();
			boolean value = pc.readByte()!=0;
			this.typingMap.put(key,value);
		}
	}

	public static final Creator<Conversation>  CREATOR = new Creator<Conversation>() {

		@Override
		public Conversation createFromParcel(Parcel source) {
			return new Conversation(source);
		}

		@Override
		public Conversation[] newArray(int size) {
			return new Conversation[size];
		}
	};
}
