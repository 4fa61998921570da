package at.teltetia.android.listener;

import at.teltetia.android.data.Contact;
import at.teltetia.android.data.Conversation;
import at.teltetia.android.data.Group;
import at.teltetia.android.data.PhoneCallAggregation;

/**
 * Callbacks for user selections of individual contacts or groups, and for clearing the
 * contacts selection.
 */
public interface OnContactsInteractionListener {
	/**
	 * Called when a contact is selected to start or view a conversation.
	 */
	void onContactSelectedToStartOrViewConversation(Contact contact, Conversation conversation);

	/**
	 * Called when a contact is selected to start or view a phone call.
	 */
	void onContactSelectedToStartOrViewPhoneCall(Contact contact, PhoneCallAggregation aggregation);

	/**
	 * Called when a group is selected to start or view a conversation.
	 */
	void onGroupSelectedToStartOrViewConversation(Group group, Conversation conversation);

	/**
	 * Called when the user clears the selection.
	 */
	void onSelectionCleared();
}
