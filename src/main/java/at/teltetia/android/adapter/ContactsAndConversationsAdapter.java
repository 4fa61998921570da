package at.teltetia.android.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.teltetia.android.R;
import at.teltetia.android.application.PreferencesManager;
import at.teltetia.android.data.Contact;
import at.teltetia.android.data.Conversation;
import at.teltetia.android.data.Group;
import at.teltetia.android.data.Message;
import at.teltetia.android.data.PhoneCallAggregation;
import at.teltetia.android.data.utils.ModelsUtils;
import at.teltetia.android.db.query.AstroQueries;
import at.teltetia.android.util.AstroChatUtils;
import at.teltetia.android.util.AstroTextUtils;
import at.teltetia.android.util.DateTimeUtils;
import at.teltetia.android.view.AvatarImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Binds list rows in one of two modes fixed at construction: contact rows when
 * showContactPhoneNumber is true, conversation rows otherwise. Multi-choice selection is kept by
 * cursor position, with the matching chat ids and contact msisdns alongside.
 */
public class ContactsAndConversationsAdapter extends AstroBaseAdapter {

    private Context mContext;
    /**
     * Keyed by cursor position. Only true is ever stored, because deselecting deletes the key, and
     * a missing key reads as false.
     */
    private SparseBooleanArray mSelectedItemsIds;
    private boolean mShowContactPhoneNumber;
    /**
     * Kept in step with mSelectedItemsIds by selectView and removeSelection. The getters hand out
     * these live sets, so callers see later changes.
     */
    private Set<String> mSelectedItemChatIds = new HashSet<String>();
    private Set<String> mSelectedItemContactIds = new HashSet<String>();
    /**
     * A field rather than a local, so it keeps the last successfully queried count between binds.
     * -1 means no count yet, which hides the badge.
     */
    private int mUnreadMessagesCounter = -1;

    /**
     * Adds the conversation-row views to the base holder. The conversation is stored so that
     * selection and tag lookups can recover the row's data.
     */
    private class ViewHolder extends AstroBaseAdapter.ViewHolder {
        RelativeLayout rowLayout;
        View divider;
        TextView timeStamp;
        ImageView messageStatus;
        ImageView messageType;
        TextView unreadCounter;
        Conversation conversation;
    }

    public ContactsAndConversationsAdapter(Context context, boolean showContactPhoneNumber) {
        super(context);
        this.mContext = context;
        mSelectedItemsIds = new SparseBooleanArray();
        mShowContactPhoneNumber = showContactPhoneNumber;
    }

    @Override
    public Set<String> getSelectedItemsDBIds() {
        return mSelectedItemChatIds;
    }

    @Override
    public Set<String> getSelectedItemsContactMsisdns() {
        return mSelectedItemContactIds;
    }

    /**
     * Inflates a row and caches its views in the tag. bindView, bindContactRow and the tag lookups
     * all cast the tag to this ViewHolder.
     */
    @Override
    public View newView(Context pContext, Cursor cursor, ViewGroup pViewGroup) {
        View retView = layoutInflater.inflate(R.layout.row_conversations_list, pViewGroup, false);
        ViewHolder holder = new ViewHolder();
        holder.rowLayout = (RelativeLayout) retView;
        holder.nameText = (TextView) retView.findViewById(R.id.contactNameTextView);
        holder.blockedIcon = (ImageView) retView.findViewById(R.id.conversation_blocked_contact_image);
        holder.lastSeenText = (TextView) retView.findViewById(R.id.conversation_last_seen_text);
        holder.numberText = (TextView) retView.findViewById(R.id.latestMessageTextView);
        holder.avatarImage = (AvatarImageView) retView.findViewById(R.id.contactAvatarImageView);
        holder.initialsText = (TextView) retView.findViewById(R.id.contactAvatarTextView);
        holder.placeholderAvatar = (AvatarImageView) retView.findViewById(R.id.contactAvatarNoNameBackground);
        holder.onlineStatusIcon = (ImageView) retView.findViewById(R.id.astroBadgeIcon);

        holder.divider = retView.findViewById(R.id.item_divider);
        holder.timeStamp = (TextView) retView.findViewById(R.id.contact_list_timeStamp);
        holder.messageStatus = (ImageView) retView.findViewById(R.id.messageStatus);
        holder.messageType = (ImageView) retView.findViewById(R.id.message_type);
        holder.unreadCounter = (TextView) retView.findViewById(R.id.counterUnreadMessages);

        retView.setTag(holder);
        return retView;
    }

    @Override
    public void bindView(View pView, Context pContext, Cursor pCursor) {

        ViewHolder holder = (ViewHolder) pView.getTag();
        Contact contact = null;
        Conversation conversation = null;
        // Captured before any queries. Selection and divider state below are keyed by this
        // position.
        int currentPosition = pCursor.getPosition();

        if (mShowContactPhoneNumber) {
            contact = AstroQueries.parseContact(pCursor);
        } else {
            conversation = AstroQueries.parseConversation(pCursor);
            holder.conversation = conversation;

            // A one-to-one chat has no group id. Its members value is used as the phone number to
            // look up.
            if ((conversation.groupId == null || conversation.groupId.isEmpty()) && conversation.conversationMembers != null) {
                try {
                    contact = AstroQueries.queryContactWithPhoneNumber(pContext, conversation.conversationMembers.toString());
                    // Falls back to the msisdn so the row always has a name to display.
                    if (contact.name == null) {
                        contact.name = contact.msisdn;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed lookup skips the rest of this bind, including selection, avatar and
                    // bindContactRow.
                    return;
                }
            }

            // The whole history is loaded, but only its last entry is shown, taken as the most
            // recent message.
            ArrayList<Message> messages = AstroQueries.queryChatHistory(pContext, conversation.id);


            try {
                mUnreadMessagesCounter = AstroQueries.queryCountUreadMessages(pContext, conversation.id);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // With no history nothing further is bound for this row, not even the selection
            // background.
            if (messages.size() == 0)
                return;

            Message latestMessage = messages.get(messages.size() - 1);


            // For groups, the group name and the latest message time are shown in place of the
            // contact-based values.
            if (conversation.groupId != null && !conversation.groupId.isEmpty()) {
                Group currentGroup = AstroQueries.queryGroupById(pContext, conversation.id);

                String userMsisdn = PreferencesManager.getInstance(pContext).getUserMsisdn();
                Contact sender = null;
                boolean localUserIsAdmin = false;
                // When the local user is the admin, no sender contact is looked up. The event text
                // is worded through localUserIsAdmin instead.
                if (currentGroup.mAdminMsisdn.equals(userMsisdn)) {
                    localUserIsAdmin = true;
                } else {
                    sender = ModelsUtils.getContactOrCreateOne(pContext, currentGroup.mAdminMsisdn);
                }

                String type = currentGroup.getEventAction();

                // In a group, a message with empty text is treated as a group event. Its text is
                // replaced in memory with a description of the group's event action, and that text
                // is shown as the preview.
                if (latestMessage.text.isEmpty()) {
                    String eventText = AstroChatUtils.getGroupActionByType(pContext, type, currentGroup, latestMessage, sender, localUserIsAdmin);
                    latestMessage.text = eventText;
                }

                holder.nameText.setText(currentGroup.mGroupName);
                String timeStamp = DateTimeUtils.getTimestampChatHistory(DateTimeUtils.getMillsFromTimeStamp(latestMessage.timestamp));
                holder.timeStamp.setText(timeStamp.toString());
                holder.timeStamp.setVisibility(View.VISIBLE);

            }
            if (messages.size() == 0) {
                holder.numberText.setVisibility(View.VISIBLE);
                holder.numberText.setText(latestMessage.text);
                holder.timeStamp.setVisibility(View.VISIBLE);
            } else {

                // Generic preview first. Media and location get fixed strings, and the
                // type-specific branches below may overwrite this text.
                if (latestMessage.isMedia()) {
                    holder.numberText.setText(mContext.getResources().getString(R.string.chat_adapter_image));
                } else if (latestMessage.isLocation()) {
                    holder.numberText.setText(mContext.getResources().getString(R.string.activity_chat_menu_send_location));
                } else {
                    // Caps the preview at 30 characters. For example, a 45-character text shows
                    // its first 27 characters plus "...", while a 29-character text is shown
                    // whole.
                    if (latestMessage.text.length() >= 30) {
                        holder.numberText.setText(latestMessage.text.substring(0, 27) + "...");
                    } else {
                        holder.numberText.setText(latestMessage.text);
                    }
                }

                holder.numberText.setVisibility(View.VISIBLE);

                // Incoming rows show a direction icon: the incoming arrow for in-app message
                // types, the SMS icon otherwise. Outgoing rows show delivery state instead.
                if (latestMessage.incoming) {
                    if (latestMessage.isChat()
                            || latestMessage.isMedia()
                            || latestMessage.isLocation()
                            || latestMessage.isVCard()
                            || latestMessage.isVoice()
                            || latestMessage.isAudio()
                            || latestMessage.isPDF()
                            || latestMessage.isGroupMessage()) {


                        holder.messageStatus.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_incomimg_msg_list));
                        holder.messageStatus.setVisibility(View.VISIBLE);
                        holder.messageType.setVisibility(View.GONE);

                    } else {
                        if (latestMessage.isSMS() || latestMessage.isInvitation()) {
                            holder.messageStatus.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_sms_msg_list));
                        } else {
                            holder.messageStatus.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_sms_msg_list));
                        }
                        holder.messageStatus.setVisibility(View.VISIBLE);
                        holder.messageType.setVisibility(View.GONE);

                    }

                    // A type-specific label and icon replace the generic preview and the
                    // messageType visibility set just above.
                    if (latestMessage.isLocation()) {
                        holder.numberText.setText(mContext.getResources().getString(R.string.activity_chat_menu_send_location));
                        holder.messageType.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.msg_location));
                        holder.messageType.setVisibility(View.VISIBLE);
                    } else if (latestMessage.isVCard()) {
                        holder.numberText.setText(mContext.getResources().getString(R.string.activity_chat_menu_send_contact));
                        holder.messageType.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.msg_contact));
                        holder.messageType.setVisibility(View.VISIBLE);
                    } else if (latestMessage.isMedia()) {
                        holder.numberText.setText(mContext.getResources().getString(R.string.activity_chat_image_notification));
                        holder.messageType.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.msg_picture));
                        holder.messageType.setVisibility(View.VISIBLE);
                    } else if (latestMessage.isVoice()) {
                        holder.numberText.setText(mContext.getResources().getString(R.string.activity_chat_image_status_voice).toLowerCase());
                        holder.messageType.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.msg_voice));
                        holder.messageType.setVisibility(View.VISIBLE);

                    } else if (latestMessage.isAudio()) {
                        String calltext = "";
                        calltext = mContext.getResources().getString(R.string.activity_chat_image_status_audio).toLowerCase() + ": " + latestMessage.text;
                        holder.numberText.setText(calltext);
                        holder.messageType.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.msg_audio));
                        holder.messageType.setVisibility(View.VISIBLE);

                    } else if (latestMessage.isPDF()) {
                        String calltext = "";
                        calltext = mContext.getResources().getString(R.string.activity_chat_image_status_file).toLowerCase() + ": " + latestMessage.text;
                        holder.numberText.setText(calltext);
                        holder.messageType.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.msg_pdf));
                        holder.messageType.setVisibility(View.VISIBLE);
                    }

                    // Unread incoming messages are shown bold and blue.
                    if (latestMessage.isRead()) {
                        holder.numberText.setTypeface(AstroTextUtils.getRobotoRegularFont(mContext));
                    } else {
                        holder.numberText.setTypeface(AstroTextUtils.getRobotoBoldFont(mContext));
                        holder.numberText.setTextColor(ContextCompat.getColor(mContext, R.color.astro_btn_blue));
                    }
                } else {
                    if (latestMessage.isSMS() || latestMessage.isInvitation()) {

                        holder.messageStatus.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_sms_msg_list));
                        holder.messageStatus.setVisibility(View.VISIBLE);
                        holder.messageType.setVisibility(View.GONE);


                    } else if (latestMessage.isChat() ||
                            latestMessage.isMedia() ||
                            latestMessage.isLocation() ||
                            latestMessage.isVCard() ||
                            latestMessage.isVoice() ||
                            latestMessage.isAudio() ||
                            latestMessage.isPDF() ||
                            latestMessage.isGroupMessage()) {

                        // Delivery states are checked in this order and the first match wins. A
                        // failed message hides the status icon.
                        if (latestMessage.isSent()) {
                            holder.messageStatus.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.msg_check_grey));
                            holder.messageStatus.setVisibility(View.VISIBLE);
                        } else if (latestMessage.isDelivered()) {
                            holder.messageStatus.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.msg_doublecheck_grey));
                            holder.messageStatus.setVisibility(View.VISIBLE);
                        } else if (latestMessage.isRead()) {
                            holder.messageStatus.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.msg_doublecheck_blue));
                            holder.messageStatus.setVisibility(View.VISIBLE);
                        } else if (latestMessage.isFailed()) {
                            holder.messageStatus.setVisibility(View.GONE);
                        }

                        holder.messageType.setVisibility(View.GONE);


                    }

                    if (latestMessage.isLocation()) {
                        holder.numberText.setText(mContext.getResources().getString(R.string.activity_chat_menu_send_location));
                        holder.messageType.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.msg_location));
                        holder.messageType.setVisibility(View.VISIBLE);
                    } else if (latestMessage.isVCard()) {
                        holder.numberText.setText(mContext.getResources().getString(R.string.activity_chat_menu_send_contact));
                        holder.messageType.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.msg_contact));
                        holder.messageType.setVisibility(View.VISIBLE);
                    } else if (latestMessage.isMedia()) {
                        holder.numberText.setText(mContext.getResources().getString(R.string.activity_chat_image_notification));
                        holder.messageType.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.msg_picture));
                        holder.messageType.setVisibility(View.VISIBLE);
                    } else if (latestMessage.isVoice()) {
                        holder.numberText.setText(mContext.getResources().getString(R.string.activity_chat_image_status_voice).toLowerCase());
                        holder.messageType.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.msg_voice));
                        holder.messageType.setVisibility(View.VISIBLE);

                    } else if (latestMessage.isAudio()) {
                        String calltext = "";
                        calltext = mContext.getResources().getString(R.string.activity_chat_image_status_audio).toLowerCase() + ": " + latestMessage.text;
                        holder.numberText.setText(calltext);
                        holder.messageType.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.msg_audio));
                        holder.messageType.setVisibility(View.VISIBLE);

                    } else if (latestMessage.isPDF()) {
                        String calltext = "";
                        calltext = mContext.getResources().getString(R.string.activity_chat_image_status_file).toLowerCase() + ": " + latestMessage.text;
                        holder.numberText.setText(calltext);
                        holder.messageType.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.msg_pdf));
                        holder.messageType.setVisibility(View.VISIBLE);
                    }
                    // Outgoing previews always use the regular font.
                    holder.numberText.setTypeface(AstroTextUtils.getRobotoRegularFont(mContext));
                }
                String timeStamp = DateTimeUtils.getTimestampChatHistory(DateTimeUtils.getMillsFromTimeStamp(latestMessage.timestamp));
                holder.timeStamp.setText(timeStamp.toString());
                holder.timeStamp.setVisibility(View.VISIBLE);
                // Unread badge: counts 1 to 9 show the number and anything above 9 shows "9+". A
                // count of 0 or -1 hides the badge with INVISIBLE, so its layout space is kept.
                if (mUnreadMessagesCounter > 0) {
                    holder.unreadCounter.setVisibility(View.VISIBLE);
                    String counterText = "";
                    if (mUnreadMessagesCounter > 9) {
                        counterText = " 9+";
                    } else {
                        counterText = " " + mUnreadMessagesCounter;
                    }
                    holder.unreadCounter.setText(counterText);
                } else {
                    holder.unreadCounter.setVisibility(View.INVISIBLE);
                }
            }
        }

        holder.contact = contact;
        // The first row never gets its divider made visible.
        if (currentPosition != 0 && !pCursor.isAfterLast()) {
            holder.divider.setVisibility(View.VISIBLE);
        }

        // The selection highlight takes precedence over the bot gradient. Bot rows also hide their
        // divider.
        if (mSelectedItemsIds.get(currentPosition)) {
            holder.rowLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.multi_choice_selected_item_background));
        } else if (contact != null && contact.isBot()) {
            holder.rowLayout.setBackgroundResource(R.drawable.gradient_bot_background);
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.rowLayout.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
        }

        // A null contact here means a group conversation, so the default group avatar and badge
        // icon are shown instead of a contact avatar.
        if (contact != null) {
            bindAvatar(holder, contact);
        } else {
            holder.avatarImage.setVisibility(View.VISIBLE);

            // default group avatar resource
            Uri uri = Uri.parse("drawable://2130838114");

            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mContext).build();

            ImageLoader imageLoader = ImageLoader.getInstance();

            imageLoader.init(config);

            imageLoader.displayImage(uri.toString(), holder.avatarImage, displayImageOptions, imageLoadingListener);

            holder.onlineStatusIcon.setVisibility(View.VISIBLE);
            holder.blockedIcon.setVisibility(View.GONE);
        }

        // Runs last so that the typing indicator in the override can replace the preview text and
        // status icon set above.
        bindContactRow(holder, conversation, contact, mShowContactPhoneNumber);
    }

    @Override
    protected void bindContactRow(AstroBaseAdapter.ViewHolder holder, Conversation pConversation, Contact contact, boolean showContactPhoneNumber) {
        super.bindContactRow(holder, pConversation, contact, showContactPhoneNumber);

        if (!showContactPhoneNumber) {
            String typingText = ModelsUtils.getTypingTextFromConversation(mContext, pConversation, pConversation.conversationMembers);
            Log.d("ConversationsAdapter", "typing text from conversation: " + typingText);
            if (!typingText.isEmpty()) {
                CharSequence charSequence = AstroTextUtils.getTypingSpannableStringOrange(mContext, typingText);
                holder.numberText.setText(charSequence);
                ((ViewHolder) holder).messageStatus.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public Conversation getConversationByViewHolderTag(Object pViewholderTag) {
        ViewHolder holder = (ViewHolder) pViewholderTag;
        Conversation conversation = holder.conversation;
        return conversation;
    }

    @Override
    public PhoneCallAggregation getPhoneCallByViewHolderTag(Object pViewholderTag) {
        return null;
    }

    @Override
    public void toggleSelection(int position, Object pViewholderTag) {
        selectView(position, !mSelectedItemsIds.get(position), pViewholderTag);
    }

    @Override
    public void removeSelection() {
        // Clears all three selection structures together and redraws, so no row keeps its
        // highlight.
        mSelectedItemsIds = new SparseBooleanArray();
        mSelectedItemChatIds.clear();
        mSelectedItemContactIds.clear();
        notifyDataSetChanged();
    }

    /**
     * Keeps the position map and both id sets in step. A tag that is not this adapter's ViewHolder
     * throws on the cast; the exception is printed and nothing is changed.
     */
    private void selectView(int position, boolean value, Object pViewholderTag) {
        try {
            Conversation conversation = getConversationByViewHolderTag(pViewholderTag);
            Contact contact = getContactByViewHolderTag(pViewholderTag);

            if (value) {
                // Only true is stored; deselection deletes the key instead of storing false.
                mSelectedItemsIds.put(position, value);

                if (conversation != null) {
                    mSelectedItemChatIds.add(conversation.id);
                }
                if (contact != null) {
                    mSelectedItemContactIds.add(contact.msisdn);
                }
            } else {
                mSelectedItemsIds.delete(position);

                if (conversation != null) {
                    mSelectedItemChatIds.remove(conversation.id);
                }
                if (contact != null) {
                    mSelectedItemContactIds.remove(contact.msisdn);
                }
            }
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
