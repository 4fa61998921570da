/*
 * Binds rows of a chat-message cursor into list rows, using one layout for incoming rows and
 * another for outgoing rows, and fills each row with text, image, location, contact card, PDF or
 * voice content according to the message type. bindView parses the row into a Message and then
 * calls spreadMessageInBubble, setMessageTimestamp and setMessageStatusIcons in that order, so
 * visibility set by a later step overrides an earlier one. Several helpers step the shared cursor
 * back one row to compare with the previous message and then restore its position. Selection is
 * tracked both by list position and by message id. A single MediaPlayer, driven by a 100 ms
 * handler loop, plays voice and audio for one row at a time.
 */
package at.teltetia.android.adapter;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.IdRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CursorAdapter;
import android.text.Layout;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import at.teltetia.android.R;
import at.teltetia.android.application.AstroChatApplication;
import at.teltetia.android.application.PreferencesManager;
import at.teltetia.android.data.Contact;
import at.teltetia.android.data.Message;
import at.teltetia.android.data.SharedContact;
import at.teltetia.android.data.utils.ModelsUtils;
import at.teltetia.android.db.database.AstroDBOperations;
import at.teltetia.android.db.query.AstroQueries;
import at.teltetia.android.listener.OnLoadMoreListener;
import at.teltetia.android.ui.activity.ChatActivity;
import at.teltetia.android.ui.activity.ViewPagerPreviewActivity;
import at.teltetia.android.util.AstroChatUtils;
import at.teltetia.android.util.AvatarIconUtils;
import at.teltetia.android.server.RequestUtils;
import at.teltetia.android.util.DateTimeUtils;
import at.teltetia.android.view.CustomControlButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class ChatAdapter extends CursorAdapter implements RadioGroup.OnCheckedChangeListener {

    /**
     * View type for rows whose "incoming" column is 1, which inflate the left-hand layout; every
     * other row gets VIEW_TYPE_GROUP_CONT and the right-hand layout.
     */
    private static final int VIEW_TYPE_GROUP_START = 0;
    private static final int VIEW_TYPE_GROUP_CONT = 1;
    /**
     * Must equal the number of distinct values getItemViewType can return, so that the ListView
     * recycles each row only into a view of the same layout.
     */
    private static final int VIEW_TYPE_COUNT = 2;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Selected rows keyed by adapter position; the two sets below hold the same selection keyed by
     * message id and by Message object, and selectView and removeSelection update all three
     * together.
     */
    private SparseBooleanArray mSelectedItemsViewHolderIds;
    private Set<String> mSelectedItemMessageIds = new HashSet<>();
    private Set<Message> mSelectedItemMessages = new HashSet<>();
    /**
     * When true, bindView shows the load-more button on the row at cursor position 0 only.
     */
    private boolean mLoadMoreEnabled = false;
    private PreferencesManager mPreferencesManager;
    private OnLoadMoreListener mLoadMoreListener;
    /**
     * Null whenever no recording is loaded; controlPlay creates it and controlReset releases it
     * and sets it back to null.
     */
    private MediaPlayer mediaPlayer;
    private Handler myHandler = new Handler();
    /**
     * The row whose recording mediaPlayer holds; set and cleared together with mediaPlayer, and
     * used to tell whether a tapped or dragged row is the one currently playing.
     */
    private ViewHolder mRunningViewHolder;
    /**
     * Taken from the parent passed to newView, and used by the long-press handlers to check a row
     * through the ListView's own choice mode.
     */
    private ListView mListView;
    /**
     * Rebuilt on each bindView call and used as the loading placeholder for image and location
     * previews.
     */
    private ColorDrawable placeholderDrawable;
    /**
     * Cache from sender number to contact lookup result; the key is stored even when the lookup
     * returns null, so an unknown number is queried only once.
     */
    private HashMap<String, Contact> contactSHashMap = new HashMap<>();
    /**
     * Per message id, the line-fit decision from handleSingleMultiLine, where false means a
     * trailing newline is added before display.
     */
    private HashMap<String, Boolean> timestampHashMap = new HashMap<>();
    /**
     * Ids whose text has already been measured, so that the posted measurement runs at most once
     * per id even if several posts are queued before the first runs.
     */
    private ArrayList<String> renderedIds = new ArrayList<>();
    /**
     * Moves the running row's seek bar and timer to the player position and then re-posts itself,
     * giving a 100 ms update loop that controlPause and controlReset end with removeCallbacks.
     */
    private Runnable updateVoiceMsgTime = new Runnable() {
        @Override
        public void run() {

            // Reads mediaPlayer and mRunningViewHolder without checks, so it expects both to be
            // set while it is scheduled; controlPlay posts it and the pause and reset paths remove
            // it.
            mRunningViewHolder.voiceSeekBar.setProgress(mediaPlayer.getCurrentPosition());
            mRunningViewHolder.voiceTimer.setText(convertMillisecondsToString(mediaPlayer.getCurrentPosition()));
            myHandler.postDelayed(this, 100);
        }
    };


    /**
     * Starts with no cursor and no flags, so getCount returns 0 until a cursor is swapped in; the
     * context must also implement OnLoadMoreListener, or the cast throws ClassCastException.
     */
    public ChatAdapter(Context context) {
        super(context, null, 0);
        this.mContext = context;
        this.mLoadMoreListener = (OnLoadMoreListener) context;
        mSelectedItemsViewHolderIds = new SparseBooleanArray();
        this.mInflater = LayoutInflater.from(context);
        mPreferencesManager = PreferencesManager.getInstance(mContext);
    }

    /**
     * Flips the selection of the row at this position, using the position map as the current
     * state; the tag must be a ViewHolder because selectView reads its message.
     */
    public void toggleSelection(int position, Object viewHolderTag) {
        selectView(position, !mSelectedItemsViewHolderIds.get(position), viewHolderTag);
    }

    /**
     * Replaces the position map and clears both sets in place, so any set obtained earlier from
     * the two getters becomes empty too; then the list is redrawn so selection backgrounds
     * disappear.
     */
    public void removeSelection() {
        mSelectedItemsViewHolderIds = new SparseBooleanArray();
        mSelectedItemMessageIds.clear();
        mSelectedItemMessages.clear();
        notifyDataSetChanged();
    }

    /**
     * Records or removes one row in all three selection stores, using the message held by the
     * row's ViewHolder, and then redraws the list so bindView can apply the highlight.
     */
    public void selectView(int position, boolean value, Object viewHolderTag) {
        Message message = getMessageByViewHolderTag(viewHolderTag);
        if (value) {
            mSelectedItemsViewHolderIds.put(position, value);
            mSelectedItemMessageIds.add(message.id);
            mSelectedItemMessages.add(message);
        } else {
            mSelectedItemsViewHolderIds.delete(position);
            mSelectedItemMessageIds.remove(message.id);
            mSelectedItemMessages.remove(message);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getCount() {
        // The base adapter is created with a null cursor, so this guard reports 0 rows until a
        // cursor is swapped in.
        return getCursor() == null ? 0 : super.getCount();
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(position);
    }

    /**
     * Leaves the shared cursor on the requested row; newView passes the cursor's own current
     * position, so the cursor is not moved out from under bindView.
     */
    @Override
    public int getItemViewType(int position) {
        Cursor cursor = getCursor();
        cursor.moveToFirst();
        cursor.moveToPosition(position);
        // getColumnIndexOrThrow fails fast if the query lacks an "incoming" column, instead of
        // silently reading a wrong column.
        int incoming = cursor.getInt(cursor.getColumnIndexOrThrow("incoming"));
        return incoming == 1 ? VIEW_TYPE_GROUP_START : VIEW_TYPE_GROUP_CONT;
    }


    @Override
    public long getItemId(int i) {
        return super.getItemId(i);
    }


    /**
     * Builds a view for the layout that matches the row type and caches every child view in a
     * ViewHolder, so bindView never calls findViewById on a recycled row.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        ViewHolder holder = new ViewHolder();
        int viewType = getItemViewType(cursor.getPosition());
        // This cast assumes the adapter is attached to a ListView; the stored reference is later
        // used by the long-press handlers.
        mListView = (ListView) viewGroup;
        View view;

        if (viewType == VIEW_TYPE_GROUP_START) {
            // The incoming layout also provides the avatar, the bubble container and the per-type
            // sender titles, which the outgoing layout does not have.
            view = mInflater.inflate(R.layout.row_chat_left, viewGroup, false);
            holder.messageBubbleContainer = (RelativeLayout) view.findViewById(R.id.row_chat_message_bubble_container);
            holder.groupSenderTitle = (TextView) view.findViewById(R.id.message_group_sender_title);
            holder.bubble = (LinearLayout) view.findViewById(R.id.row_chat_bubble_left);
            holder.messageText = (TextView) view.findViewById(R.id.messageText_left);
            holder.timestampText = (TextView) view.findViewById(R.id.timestampTextView);
            holder.messageStatus = (ImageView) view.findViewById(R.id.messageStatus);
            holder.textDetails = (RelativeLayout) view.findViewById(R.id.textMessageDetails);
            holder.avatarImage = (CircleImageView) view.findViewById(R.id.message_circle_avatar_left);
            holder.avatarInitialText = (TextView) view.findViewById(R.id.message_avatar_initial_text);
            holder.imageView = (ImageView) view.findViewById(R.id.custom_imageview_img);
            holder.imageContainer = (RelativeLayout) view.findViewById(R.id.row_custom_imageview_container);
            holder.imageTimestampContainer = (RelativeLayout) view.findViewById(R.id.img_timestamp_relative);
            holder.imageTimestamp = (TextView) view.findViewById(R.id.img_timestamp);
            holder.imageStatus = (ImageView) view.findViewById(R.id.img_status);
            holder.imageMaskContainer = (RelativeLayout) view.findViewById(R.id.custom_imageview_mask_relative);
            holder.imageSenderTitle = (TextView) view.findViewById(R.id.custom_imageview_sender_title);
            holder.contactContainer = (RelativeLayout) view.findViewById(R.id.row_custom_contactview_container);
            holder.contactName = (TextView) view.findViewById(R.id.custom_contact_name);
            holder.contactReceived = (TextView) view.findViewById(R.id.custom_contact_received);
            holder.contactTapToDownload = (TextView) view.findViewById(R.id.custom_contact_tap_to_download);
            holder.contactTimestampContainer = (RelativeLayout) view.findViewById(R.id.contact_timestamp_relative);
            holder.contactTimestamp = (TextView) view.findViewById(R.id.contact_timestamp);
            holder.contactStatus = (ImageView) view.findViewById(R.id.contact_status);
            holder.contactImage = (ImageView) view.findViewById(R.id.custom_contact_img);
            holder.contactSenderTitle = (TextView) view.findViewById(R.id.custom_contact_sender_title);
            holder.contactOverlay = (RelativeLayout) view.findViewById(R.id.custom_overlay_contactview);
            holder.progressContainer = (RelativeLayout) view.findViewById(R.id.custom_progress_relative);
            holder.actionButton = (ImageButton) view.findViewById(R.id.custom_action_button);
            holder.actionTextAbove = (TextView) view.findViewById(R.id.custom_action_text_above);
            holder.actionTextBelow = (TextView) view.findViewById(R.id.custom_action_text_below);
            holder.horizontalProgress = (ProgressBar) view.findViewById(R.id.custom_horizontal_progressbar);
            holder.voiceContainer = (RelativeLayout) view.findViewById(R.id.row_custom_voiceview_container);
            holder.voiceControlButton = (CustomControlButton) view.findViewById(R.id.custom_voice_control_btn);
            holder.voiceTimer = (TextView) view.findViewById(R.id.custom_voice_timer_textview);
            holder.voiceStatusButton = (ImageButton) view.findViewById(R.id.custom_voice_status_btn);
            holder.voiceStatusProgress = (ProgressBar) view.findViewById(R.id.custom_voice_status_progress_bar);
            holder.voiceSeekBar = (SeekBar) view.findViewById(R.id.custom_player_seekbar);
            holder.voiceTimestamp = (TextView) view.findViewById(R.id.voice_timestamp);
            holder.voiceBadge = (ImageView) view.findViewById(R.id.custom_player_voice_badge);
            holder.voiceSenderTitle = (TextView) view.findViewById(R.id.message_group_sender_title_voice);
            holder.voiceType = (TextView) view.findViewById(R.id.custom_player_voice_type);
            holder.singleMessageContainer = (RelativeLayout) view.findViewById(R.id.singleMessageContainer_left);
            holder.conversationHeader = (TextView) view.findViewById(R.id.conversationHeader_left);
            holder.eventHeader = (TextView) view.findViewById(R.id.conversation_event_header_left);
            holder.loadMoreButton = (Button) view.findViewById(R.id.loadMoreRowsBtn_left);
            holder.imageOverlay = (FrameLayout) view.findViewById(R.id.custom_imgview_overlay);
        } else {
            // In outgoing holders the avatar, messageBubbleContainer and sender-title fields stay
            // null, and only this branch sets voiceStatus and voiceTimestampContainer; the binding
            // code touches each group only under the matching incoming or outgoing check.
            view = mInflater.inflate(R.layout.row_chat_right, viewGroup, false);
            holder.bubble = (LinearLayout) view.findViewById(R.id.row_chat_bubble_right);
            holder.messageText = (TextView) view.findViewById(R.id.messageText_right);
            holder.timestampText = (TextView) view.findViewById(R.id.timestampTextView);
            holder.messageStatus = (ImageView) view.findViewById(R.id.messageStatus);
            holder.textDetails = (RelativeLayout) view.findViewById(R.id.textMessageDetails);
            holder.imageView = (ImageView) view.findViewById(R.id.custom_imageview_img);
            holder.imageContainer = (RelativeLayout) view.findViewById(R.id.row_custom_imageview_container);
            holder.imageTimestampContainer = (RelativeLayout) view.findViewById(R.id.img_timestamp_relative);
            holder.imageTimestamp = (TextView) view.findViewById(R.id.img_timestamp);
            holder.imageStatus = (ImageView) view.findViewById(R.id.img_status);
            holder.imageMaskContainer = (RelativeLayout) view.findViewById(R.id.custom_imageview_mask_relative);
            holder.contactContainer = (RelativeLayout) view.findViewById(R.id.row_custom_contactview_container);
            holder.contactName = (TextView) view.findViewById(R.id.custom_contact_name);
            holder.contactReceived = (TextView) view.findViewById(R.id.custom_contact_received);
            holder.contactTapToDownload = (TextView) view.findViewById(R.id.custom_contact_tap_to_download);
            holder.contactTimestampContainer = (RelativeLayout) view.findViewById(R.id.contact_timestamp_relative);
            holder.contactTimestamp = (TextView) view.findViewById(R.id.contact_timestamp);
            holder.contactStatus = (ImageView) view.findViewById(R.id.contact_status);
            holder.contactImage = (ImageView) view.findViewById(R.id.custom_contact_img);
            holder.contactOverlay = (RelativeLayout) view.findViewById(R.id.custom_overlay_contactview);
            holder.progressContainer = (RelativeLayout) view.findViewById(R.id.custom_progress_relative);
            holder.actionButton = (ImageButton) view.findViewById(R.id.custom_action_button);
            holder.actionTextAbove = (TextView) view.findViewById(R.id.custom_action_text_above);
            holder.actionTextBelow = (TextView) view.findViewById(R.id.custom_action_text_below);
            holder.horizontalProgress = (ProgressBar) view.findViewById(R.id.custom_horizontal_progressbar);
            holder.voiceContainer = (RelativeLayout) view.findViewById(R.id.row_custom_voiceview_container);
            holder.voiceControlButton = (CustomControlButton) view.findViewById(R.id.custom_voice_control_btn);
            holder.voiceTimer = (TextView) view.findViewById(R.id.custom_voice_timer_textview);
            holder.voiceStatusButton = (ImageButton) view.findViewById(R.id.custom_voice_status_btn);
            holder.voiceStatusProgress = (ProgressBar) view.findViewById(R.id.custom_voice_status_progress_bar);
            holder.voiceSeekBar = (SeekBar) view.findViewById(R.id.custom_player_seekbar);
            holder.voiceTimestamp = (TextView) view.findViewById(R.id.voice_timestamp);
            holder.voiceStatus = (ImageView) view.findViewById(R.id.voice_status);
            holder.voiceTimestampContainer = (RelativeLayout) view.findViewById(R.id.voice_timestamp_relative);
            holder.voiceBadge = (ImageView) view.findViewById(R.id.custom_player_voice_badge);
            holder.voiceType = (TextView) view.findViewById(R.id.custom_player_voice_type);
            holder.singleMessageContainer = (RelativeLayout) view.findViewById(R.id.singleMessageContainer_right);
            holder.conversationHeader = (TextView) view.findViewById(R.id.conversationHeader_right);
            holder.eventHeader = (TextView) view.findViewById(R.id.conversation_event_header_right);
            holder.loadMoreButton = (Button) view.findViewById(R.id.loadMoreRowsBtn_right);
            holder.imageOverlay = (FrameLayout) view.findViewById(R.id.custom_imgview_overlay);
        }

        // The holder is attached as the tag so that bindView and getMessageByViewHolderTag can
        // retrieve it from a recycled view.
        view.setTag(holder);
        return view;
    }

    /**
     * Only makes the status icon visible; which icon it shows is chosen in setMessageStatusIcons.
     */
    private void toggleUIMessageRead(ViewHolder holder) {

        holder.messageStatus.setVisibility(View.VISIBLE);
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        final int position = cursor.getPosition();
        // The placeholder must be set before spreadMessageInBubble, which uses it for image and
        // location loads.
        placeholderDrawable = new ColorDrawable(mContext.getResources().getColor(R.color.astro_chat_last_seen_trans_black));
        // Fresh layout parameters on every bind, so placement rules from the row's previous
        // message do not carry over; they are applied to the bubble at the end of the method.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);


        if (cursor.getPosition() == 0 && mLoadMoreEnabled) {
            holder.loadMoreButton.setVisibility(View.VISIBLE);
            // Only position 0 shows the button, so the listener fires when the user reaches the
            // oldest loaded message.
            holder.loadMoreButton.setOnClickListener(view1 -> mLoadMoreListener.onLoadMoreButtonPressed());
        } else {
            holder.loadMoreButton.setVisibility(View.GONE);
        }
        Message message = AstroQueries.parseMessage(cursor);
        // Stored before any helper runs, because handleSingleMultiLine and the click listeners
        // read the message from the holder rather than from the cursor.
        holder.message = message;

        // Cleared because a recycled row would otherwise still show the previous message's text
        // for types that never set it.
        holder.messageText.setText("");
        holder.textDetails.setVisibility(View.GONE);


        String groupAction = "";

        if (message.isGroupMessage()) {
            String groupType = message.group.getEventAction();
            String userMsisdn = PreferencesManager.getInstance(context).getUserMsisdn();
            // Admin status compares the group's admin number with the user's own number; only a
            // non-admin needs the admin's contact to build the action text.
            boolean isAdmin = message.group.mAdminMsisdn.equals(userMsisdn);
            Contact admin = null;
            if(!isAdmin) {
                admin = ModelsUtils.getContactOrCreateOne(context, message.group.mAdminMsisdn);
            }
            groupAction = AstroChatUtils.getGroupActionByType(context, groupType, message.group, message, admin, isAdmin);

            if (!message.hasGroupActionEvent()) {
                holder.bubble.setVisibility(View.VISIBLE);
                // For chat and SMS types this text is replaced by message.text inside
                // spreadMessageInBubble, and the other types clear it, so it mostly serves as a
                // starting value.
                holder.messageText.setText(groupAction);
                holder.messageStatus.setImageDrawable(null);
                holder.messageStatus.setVisibility(View.GONE);
                // isDifferentGroupUser compares this row's sender with the previous row's, so
                // consecutive messages from one sender show the sender title only on the first of
                // them.
                spreadMessageInBubble(message, holder, position, isDifferentGroupUser(cursor, position));
                setMessageTimestamp(message, holder);
                setMessageStatusIcons(message, holder);

                if (message.incoming && !message.isRead()) {
                    markMessageAsRead(message);
                }
            } else {
                // Group action events have no bubble; their text is shown through eventHeader
                // further down.
                holder.bubble.setVisibility(View.GONE);

                if (message.incoming && !message.isRead()) {
                    markMessageAsRead(message);
                }
            }
        } else {
            // The bubble is hidden while the row is filled and shown again once
            // spreadMessageInBubble has set the content views.
            holder.bubble.setVisibility(View.GONE);
            if (message.incoming && !message.isRead()) {
                markMessageAsRead(message);
            }

            holder.messageStatus.setImageDrawable(null);
            holder.messageStatus.setVisibility(View.GONE);
            // Passing false hides every sender title, because non-group conversations never label
            // the sender.
            spreadMessageInBubble(message, holder, position, false);


            holder.bubble.setVisibility(View.VISIBLE);
            // The selection highlight is applied only in this non-group branch and uses message
            // ids, so it follows the message even when row positions change.
            if (mSelectedItemMessageIds.contains(message.id)) {
                holder.singleMessageContainer.setBackgroundColor(mContext.getResources().getColor(R.color.multi_choice_selected_item_background));
            } else {
                holder.singleMessageContainer.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
            }

            setMessageTimestamp(message, holder);
            setMessageStatusIcons(message, holder);
        }

        // Day label for this message; isNewGroup computes the same label for the previous row to
        // decide whether a header is needed.
        String conversationTimestamp = DateTimeUtils.getTimestampLastSeenChat(message.timestamp);

        int currentPosition = cursor.getPosition();
        // 0 means show the date header: the first row always gets one, and any later row gets one
        // when its day label differs from the previous row's; for example, a message from a new
        // day after yesterday's messages shows a header.
        int conversationPos = currentPosition == 0 ? 0 : isNewGroup(cursor, currentPosition) ? 0 : 1;
        switch (conversationPos) {
            case 0:
                params.addRule(RelativeLayout.BELOW, R.id.dateLinear_left);
                holder.conversationHeader.setVisibility(View.VISIBLE);
                holder.conversationHeader.setText(StringUtils.stripAccents(conversationTimestamp).toUpperCase());
                break;
            case 1:
                holder.conversationHeader.setVisibility(View.GONE);
                break;
            default:
        }

        if (message.incoming) {
            // Incoming bubbles sit to the right of the avatar column, and incoming messages never
            // show a delivery status icon.
            params.addRule(RelativeLayout.RIGHT_OF, R.id.message_avatar_container_left);
            holder.messageStatus.setVisibility(View.GONE);
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // Outgoing messages that have been read get their status icon made visible; the icon
            // itself was chosen in setMessageStatusIcons.
            if (message.isRead()) {
                toggleUIMessageRead(holder);
            }
        }

        if (message.hasGroupActionEvent()) {
            holder.eventHeader.setVisibility(View.VISIBLE);
            // groupAction stays empty for non-group messages; hasGroupActionEvent decides the
            // header's visibility.
            holder.eventHeader.setText(groupAction);
        } else {
            holder.eventHeader.setVisibility(View.GONE);
        }
        holder.bubble.setLayoutParams(params);
        // For group action events getBubbleDrawableId returns 0, which removes the bubble
        // background.
        holder.bubble.setBackgroundResource(getBubbleDrawableId(message));
    }

    @Override
    protected void onContentChanged() {
        super.onContentChanged();
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        return super.swapCursor(newCursor);
    }

    /**
     * Changes the passed Message in place and returns the same object, so the ViewHolder's copy
     * also shows READ after markMessageAsRead.
     */
    private Message updateMessageRead(Message message) {

        message.messageStatus = Message.MessageState.READ.name();
        return message;
    }

    /**
     * Group events get 0, meaning no background; incoming messages get the bot or other-person
     * bubble; outgoing messages of the listed types get the own bubble, anonymous SMS gets its own
     * bubble, and any other outgoing type falls through to the SMS bubble.
     */
    private int getBubbleDrawableId(Message message) {
        return message.hasGroupActionEvent() ? 0 : message.incoming ? message.isBot() ? R.drawable.chat_astro : R.drawable.chat_others :
                message.isChat() || message.isMedia() || message.isVCard() || message.isLocation() || message.isVoice() || message.isAudio() || message.isPDF() || message.isBot() ? R.drawable.chat_me : message.isSmsAnonymous() ? R.drawable.chat_me_anonymous : R.drawable.chat_me_sms;

    }

    /**
     * Reports whether the current row starts a new day by comparing day labels rather than raw
     * timestamps, so two messages minutes apart on the same day share one header.
     */
    private boolean isNewGroup(Cursor cursor, int position) {

        String currentTimestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
        // Needs position of at least 1; bindView calls this only for rows after the first.
        cursor.moveToPosition(position - 1);
        String previousTimestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
        // Moving the cursor back is required because bindView keeps reading the same cursor after
        // this call.
        cursor.moveToPosition(position);

        String currentStamp = DateTimeUtils.getTimestampLastSeenChat(currentTimestamp);
        String previousStamp = DateTimeUtils.getTimestampLastSeenChat(previousTimestamp);


        if (!(currentStamp.equalsIgnoreCase(previousStamp)) || previousStamp == null) {

            return true;
        }
        return false;
    }

    /**
     * Returns true for the first row; otherwise compares sender numbers with the previous row,
     * ignoring case, and restores the cursor so later reads in bindView use the right row.
     */
    private boolean isDifferentGroupUser(Cursor cursor, int position) {

        boolean isDifferentUser = true;

        if (position != 0) {
            String senderMsisdn = cursor.getString(cursor.getColumnIndex("senderMsisdn"));
            cursor.moveToPosition(position - 1);
            String previousMsisdn = cursor.getString(cursor.getColumnIndex("senderMsisdn"));
            cursor.moveToPosition(position);
            isDifferentUser = !senderMsisdn.equalsIgnoreCase(previousMsisdn) || previousMsisdn == null;
        }
        return isDifferentUser;
    }


    /**
     * Stored only; rows already on screen pick up the change the next time they are bound.
     */
    public void setLoadMoreEnabled(boolean enabled) {

        mLoadMoreEnabled = enabled;
    }


    /**
     * Shows the content views that fit the message type and hides the others on a recycled row,
     * loads the avatar and sender colour for incoming messages, and attaches the click handlers
     * for media, contacts, PDFs and voice.
     */
    private void spreadMessageInBubble(final Message message, final ViewHolder holder, final int position, boolean isDifferentGroupUser) {
        String groupSenderName = "";
        int senderColor = 0;

        if (message.incoming) {
            Contact contact;
            // Uses the cache first; a cached null skips the query and falls through to showing the
            // raw sender number.
            if (contactSHashMap.containsKey(message.senderMsisdn)) {
                contact = contactSHashMap.get(message.senderMsisdn);
            } else {
                contact = AstroQueries.queryContactWithPhoneNumber(mContext, message.senderMsisdn);
                contactSHashMap.put(message.senderMsisdn, contact);
            }

            if (contact != null) {
                groupSenderName = contact.name;
                // Known contacts get a colour derived from their number, so the same sender keeps
                // one colour; unknown senders get a random colour on every bind.
                senderColor = AstroChatUtils.getColorWithId(contact.msisdn);
            } else {
                groupSenderName = message.senderMsisdn;
                senderColor = AstroChatUtils.getRandomColor();
            }

            if (contact != null) {
                // Every avatar path loads through Glide into the same view, which replaces any
                // earlier request on that recycled view; the empty model is used together with a
                // placeholder drawable.
                if (contact.isBot()) {
                    Glide.with(mContext).load("").diskCacheStrategy(DiskCacheStrategy.RESULT).placeholder(R.drawable.img_astrobot_avatar).into(holder.avatarImage);
                    holder.avatarInitialText.setText("");
                } else {
                    if (contact.photoUri != null) {
                        Glide.with(mContext).load(contact.photoUri).diskCacheStrategy(DiskCacheStrategy.RESULT).into(holder.avatarImage);
                        holder.avatarInitialText.setText("");
                    } else {
                        // The default circle is tinted with the sender colour and overlaid with
                        // the sender's initials.
                        Drawable drawableColored = ContextCompat.getDrawable(mContext, R.drawable.circle_avatar_default);
                        drawableColored.setColorFilter(senderColor, PorterDuff.Mode.MULTIPLY);
                        String groupInitials = AvatarIconUtils.getContactInitials(groupSenderName);
                        holder.avatarInitialText.setText(groupInitials);
                        Glide.with(mContext).load("").diskCacheStrategy(DiskCacheStrategy.RESULT).placeholder(drawableColored).into(holder.avatarImage);
                        holder.avatarInitialText.setText(groupInitials);
                        holder.avatarInitialText.setVisibility(View.VISIBLE);
                    }
                }

            } else {
                Glide.with(mContext).load("").diskCacheStrategy(DiskCacheStrategy.RESULT).placeholder(R.drawable.circle_avatar_default).into(holder.avatarImage);
                holder.avatarInitialText.setText("");
            }
        }
        // Text-like types show the text area and hide the image, contact, progress and voice
        // sections that a recycled row may still show.
        if (message.isChat() || message.isSMS() || message.isSmsAnonymous()) {

            if (message.incoming) {
                if (isDifferentGroupUser) {
                    holder.groupSenderTitle.setText(groupSenderName);
                    holder.groupSenderTitle.setTextColor(senderColor);
                    holder.groupSenderTitle.setVisibility(View.VISIBLE);
                } else {
                    holder.groupSenderTitle.setVisibility(View.GONE);
                }
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.messageBubbleContainer.getLayoutParams();

                // Right margin depends on text length, in raw pixels: a 150-character message gets
                // (0, 6, 26, 6) and a 40-character one gets (0, 6, 80, 6).
                if (message.text.length() > 100){
                    params.setMargins(0, 6, 26, 6);
                    holder.messageBubbleContainer.setLayoutParams(params);
                }
                else {
                    params.setMargins(0, 6, 80, 6);
                    holder.messageBubbleContainer.setLayoutParams(params);
                }
            }
            holder.messageText.setText(message.text);
            holder.contactContainer.setVisibility(View.GONE);
            holder.imageContainer.setVisibility(View.GONE);
            holder.progressContainer.setVisibility(View.GONE);
            holder.imageOverlay.setVisibility(View.GONE);
            holder.horizontalProgress.setVisibility(View.GONE);
            holder.imageTimestampContainer.setVisibility(View.GONE);

            holder.textDetails.setVisibility(View.VISIBLE);
            holder.messageText.setVisibility(View.VISIBLE);
            holder.voiceContainer.setVisibility(View.GONE);

        } else if (message.isPDF()) {


            // PDFs reuse the contact-card section, showing the PDF icon and the message text as
            // the file name.
            holder.imageContainer.setVisibility(View.GONE);
            holder.progressContainer.setVisibility(View.GONE);
            holder.imageOverlay.setVisibility(View.GONE);
            holder.horizontalProgress.setVisibility(View.GONE);
            holder.imageTimestampContainer.setVisibility(View.GONE);
            holder.textDetails.setVisibility(View.GONE);
            holder.messageText.setVisibility(View.GONE);
            holder.voiceContainer.setVisibility(View.GONE);

            holder.contactContainer.setVisibility(View.VISIBLE);
            holder.contactTimestampContainer.setVisibility(View.VISIBLE);

            holder.contactImage.setImageResource(R.drawable.btn_pdf_download);
            holder.contactName.setText(message.text);

            if (message.incoming) {
                // Clears the text-row sender title and shows the sender on the image-title view
                // instead, but only when the sender changed from the previous row.
                holder.groupSenderTitle.setText("");
                if (isDifferentGroupUser) {
                    holder.imageSenderTitle.setText(groupSenderName);
                    holder.imageSenderTitle.setTextColor(senderColor);
                    holder.imageSenderTitle.setVisibility(View.VISIBLE);
                } else {
                    holder.imageSenderTitle.setVisibility(View.GONE);
                }
            }
            if (!message.incoming) {
                holder.contactReceived.setVisibility(View.GONE);
                holder.contactTapToDownload.setVisibility(View.GONE);
                holder.contactName.setVisibility(View.VISIBLE);
            } else {
                holder.contactName.setVisibility(View.VISIBLE);
                // The received and tap-to-download hints appear only for incoming PDFs that are
                // neither downloaded nor read.
                if (!message.isDownloaded() && !message.isRead()) {
                    holder.contactReceived.setVisibility(View.VISIBLE);
                    holder.contactTapToDownload.setVisibility(View.VISIBLE);
                    holder.contactReceived.setText(mContext.getResources().getString(R.string.activity_chat_pdf_received));
                } else {
                    holder.contactReceived.setVisibility(View.GONE);
                    holder.contactTapToDownload.setVisibility(View.GONE);
                }
            }
            // The same container opens the local file or requests a download, depending on whether
            // a local path is set.
            holder.contactContainer.setOnClickListener(setupPDFOnClickListener(message));


        } else if (message.isVCard()) {

            holder.imageContainer.setVisibility(View.GONE);
            holder.progressContainer.setVisibility(View.GONE);
            holder.imageOverlay.setVisibility(View.GONE);
            holder.horizontalProgress.setVisibility(View.GONE);
            holder.imageTimestampContainer.setVisibility(View.GONE);
            holder.textDetails.setVisibility(View.GONE);
            holder.messageText.setVisibility(View.GONE);
            holder.voiceContainer.setVisibility(View.GONE);

            holder.contactContainer.setVisibility(View.VISIBLE);
            holder.contactTimestampContainer.setVisibility(View.VISIBLE);

            // Contact cards use the same container as PDFs, with a contact icon; the overlay
            // colour is white for outgoing and light blue for incoming cards.
            holder.contactImage.setImageResource(R.drawable.btn_contact_download);
            holder.contactOverlay.setBackgroundColor(ContextCompat.getColor(mContext, R.color.astro_chat_white));

            if (message.incoming) {
                holder.groupSenderTitle.setText("");
                if (isDifferentGroupUser) {
                    holder.contactSenderTitle.setText(groupSenderName);
                    holder.contactSenderTitle.setTextColor(senderColor);
                    holder.contactSenderTitle.setVisibility(View.VISIBLE);
                } else {
                    holder.contactSenderTitle.setVisibility(View.GONE);
                }
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.messageBubbleContainer.getLayoutParams();
                // Incoming contact cards use a fixed (0, 26, 26, 6) margin instead of the
                // text-length rule.
                params.setMargins(0, 26, 26, 6);
                holder.messageBubbleContainer.setLayoutParams(params);
                holder.contactOverlay.setBackgroundColor(ContextCompat.getColor(mContext, R.color.chat_others_light_blue));
            }
            Gson gson = new Gson();
            try {
                // The message text is parsed as JSON; any parse failure, including a null result,
                // falls back to the generic label.
                SharedContact sharedContact = gson.fromJson(message.text, SharedContact.class);
                holder.contactName.setText(sharedContact.contactName);
            } catch (Exception e) {
                holder.contactName.setText("Contact");
            }

            if (!message.incoming) {
                holder.contactReceived.setVisibility(View.GONE);
                holder.contactTapToDownload.setVisibility(View.GONE);
                holder.contactName.setVisibility(View.VISIBLE);

            } else {
                // Incoming cards hide the name and show the received prompt instead; outgoing
                // cards show the parsed name.
                holder.contactReceived.setVisibility(View.VISIBLE);
                holder.contactReceived.setText(mContext.getResources().getString(R.string.activity_chat_contact_received));
                holder.contactTapToDownload.setVisibility(View.VISIBLE);
                holder.contactName.setVisibility(View.GONE);
            }
            // The listener parses the contact when it is created, not on each tap.
            holder.contactContainer.setOnClickListener(setupVcardOnClickListener(message));

        } else if (message.isMedia()) {

            // Image messages hide the text, contact and voice sections; the image container itself
            // is made visible later by setMessageTimestamp.
            holder.contactContainer.setVisibility(View.GONE);
            holder.textDetails.setVisibility(View.GONE);
            holder.progressContainer.setVisibility(View.GONE);
            holder.voiceContainer.setVisibility(View.GONE);
            holder.messageText.setText("");
            holder.imageOverlay.setVisibility(View.VISIBLE);
            holder.imageTimestampContainer.setVisibility(View.VISIBLE);
            holder.messageText.setText("");

            if (message.incoming) {
                holder.groupSenderTitle.setText("");
                if (isDifferentGroupUser) {
                    holder.imageSenderTitle.setText(groupSenderName);
                    holder.imageSenderTitle.setTextColor(senderColor);
                    holder.imageSenderTitle.setVisibility(View.VISIBLE);
                } else {
                    holder.imageSenderTitle.setVisibility(View.GONE);
                }
            }


            // Size of the square progress overlay, 200 dp converted to pixels and truncated to int
            // below.
            float px = AstroChatUtils.convertDpToPixel(200, mContext);
            if (message.incoming) {
                holder.imageMaskContainer.setBackgroundResource(R.drawable.rounded_layout_incoming_bg);
            } else {
                holder.imageMaskContainer.setBackgroundResource(R.drawable.rounded_layout_ougoing_bg);
            }

            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams((int) px, (int) px, Gravity.CENTER);
            holder.progressContainer.setLayoutParams(param);
            holder.imageContainer.setOnClickListener(setupOnClickListener(message, holder));
            // A long press checks the row through the ListView's choice mode instead of opening
            // the image.
            holder.imageContainer.setOnLongClickListener(view -> {
                mListView.setItemChecked(position, true);
                return true;
            });
            // The image, the action button and the progress overlay share one click behaviour,
            // since each creates its own listener for the same message and holder.
            holder.actionButton.setOnClickListener(setupOnClickListener(message, holder));
            holder.progressContainer.setOnClickListener(setupOnClickListener(message, holder));

            // Pending incoming images show a download prompt, pending outgoing ones show a cancel
            // button with upload progress, sent ones hide the overlay, and failed ones offer a
            // retry; any other state keeps the overlay hidden as set above.
            if (message.messageStatus.equalsIgnoreCase(Message.MessageState.PENDING.name())) {
                if (message.incoming) {
                    holder.progressContainer.setVisibility(View.VISIBLE);
                    holder.horizontalProgress.setVisibility(View.GONE);
                    holder.actionButton.setImageResource(R.drawable.btn_image_download);
                    holder.actionTextAbove.setText(R.string.activity_chat_image_status_received);
                    holder.actionTextBelow.setText(R.string.activity_chat_image_status_download);
                } else {
                    holder.progressContainer.setVisibility(View.VISIBLE);
                    holder.actionButton.setImageResource(R.drawable.btn_image_cancel);
                    holder.actionTextAbove.setText(R.string.activity_chat_image_status_uploading);
                    holder.horizontalProgress.setVisibility(View.VISIBLE);

                }
            } else if (message.messageStatus.equalsIgnoreCase(Message.MessageState.SENT.name())) {

                holder.progressContainer.setVisibility(View.GONE);
            } else if (message.messageStatus.equalsIgnoreCase(Message.MessageState.FAILED.name())) {
                holder.progressContainer.setVisibility(View.VISIBLE);
                holder.actionButton.setImageResource(R.drawable.btn_image_retry);
                holder.actionTextAbove.setText(R.string.activity_chat_image_status_retry);
                holder.horizontalProgress.setVisibility(View.GONE);
            }

            // The local file takes priority; when only a remote url is set, the smaller previewUrl
            // is loaded, and the error drawable covers a missing or unreadable image.
            if (message.localPathUri != null && !message.localPathUri.isEmpty()) {

                Glide.with(mContext).load(message.localPathUri).diskCacheStrategy(DiskCacheStrategy.RESULT).placeholder(placeholderDrawable).error(R.drawable.img_imageremoved).into(holder.imageView);
            } else if (message.url != null && !message.url.isEmpty()) {

                Glide.with(mContext).load(message.previewUrl).diskCacheStrategy(DiskCacheStrategy.RESULT).placeholder(placeholderDrawable).error(R.drawable.img_imageremoved).into(holder.imageView);
            }

        } else if (message.isVoice() || message.isAudio()) {

            if (message.incoming) {
                // Voice rows clear the text-row title and show the sender on the voice title when
                // it changed from the previous row.
                holder.groupSenderTitle.setText("");
                if (isDifferentGroupUser) {
                    holder.voiceSenderTitle.setText(groupSenderName);
                    holder.voiceSenderTitle.setTextColor(senderColor);
                    holder.voiceSenderTitle.setVisibility(View.VISIBLE);
                } else {
                    holder.voiceSenderTitle.setVisibility(View.GONE);
                }
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.messageBubbleContainer.getLayoutParams();
                params.setMargins(0, 26, 26, 6);
                holder.messageBubbleContainer.setLayoutParams(params);
            }

            holder.imageContainer.setVisibility(View.GONE);
            holder.horizontalProgress.setVisibility(View.GONE);
            holder.contactContainer.setVisibility(View.GONE);
            holder.textDetails.setVisibility(View.GONE);
            holder.progressContainer.setVisibility(View.GONE);
            holder.voiceContainer.setVisibility(View.VISIBLE);
            holder.messageText.setText("");
            holder.imageOverlay.setVisibility(View.GONE);

            holder.imageTimestampContainer.setVisibility(View.GONE);
            // The timer starts at the stored duration; playback replaces it with the live
            // position.
            holder.voiceTimer.setText(convertMillisecondsToString(message.duration));
            holder.voiceControlButton.setOnClickListener(onVoiceControlClickListener(holder, message));
            // Reset to 0 on every bind, so a recycled row never shows the seek position of the
            // message it showed before.
            holder.voiceSeekBar.setProgress(0);
            holder.voiceSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener());

            // Fixed at bind time from the FAILED state; the status button's listener uses it to
            // choose between retrying and cancelling.
            boolean isPdfDownloadError = message.messageStatus.equalsIgnoreCase(Message.MessageState.FAILED.name());
            holder.voiceStatusButton.setOnClickListener(setupOnVoiceStatusListener(holder, isPdfDownloadError, message));

            // Audio files and voice recordings share the player and differ only in badge and
            // label.
            if (message.isAudio()) {
                holder.voiceBadge.setImageResource(R.drawable.img_sound_audio);
                holder.voiceType.setText(mContext.getResources().getString(R.string.activity_chat_image_status_mp3));
            } else if (message.isVoice()) {
                holder.voiceBadge.setImageResource(R.drawable.img_sound_voice);
                holder.voiceType.setText(mContext.getResources().getString(R.string.activity_chat_image_status_recording));
            }


            // Pending shows a cancel button with a spinner, sent, delivered and read show the play
            // control, failed shows retry, and downloaded shows the play control; other states
            // leave the previous visibility.
            if (message.messageStatus.equalsIgnoreCase(Message.MessageState.PENDING.name())) {
                holder.voiceControlButton.setVisibility(View.GONE);
                holder.voiceStatusButton.setVisibility(View.VISIBLE);
                holder.voiceStatusButton.setBackgroundResource(R.drawable.btn_image_cancel);
                holder.voiceStatusProgress.setVisibility(View.VISIBLE);
            } else if (message.messageStatus.equalsIgnoreCase(Message.MessageState.SENT.name())
                    || message.messageStatus.equalsIgnoreCase(Message.MessageState.DELIVERED.name())
                    || message.messageStatus.equalsIgnoreCase(Message.MessageState.READ.name())) {
                holder.voiceControlButton.setVisibility(View.VISIBLE);
                holder.voiceStatusButton.setVisibility(View.GONE);
                holder.voiceStatusProgress.setVisibility(View.GONE);
            } else if (message.messageStatus.equalsIgnoreCase(Message.MessageState.FAILED.name())) {
                holder.voiceControlButton.setVisibility(View.GONE);
                holder.voiceStatusButton.setVisibility(View.VISIBLE);
                holder.voiceStatusButton.setBackgroundResource(R.drawable.btn_image_retry);
                holder.voiceStatusProgress.setVisibility(View.GONE);
            } else if (message.messageStatus.equalsIgnoreCase(Message.MessageState.DOWNLOADED.name())) {
                holder.voiceControlButton.setVisibility(View.VISIBLE);
                holder.voiceStatusButton.setVisibility(View.GONE);
                holder.voiceStatusProgress.setVisibility(View.GONE);
            }

        } else if (message.isLocation()) {

            // Location messages reuse the image section, showing a preview of the place.
            holder.contactContainer.setVisibility(View.GONE);
            holder.textDetails.setVisibility(View.GONE);
            holder.imageContainer.setVisibility(View.GONE);
            holder.progressContainer.setVisibility(View.GONE);
            holder.voiceContainer.setVisibility(View.GONE);
            holder.messageText.setText("");
            holder.imageOverlay.setVisibility(View.VISIBLE);
            holder.imageTimestampContainer.setVisibility(View.VISIBLE);

            if (message.incoming) {
                holder.groupSenderTitle.setText("");
                if (isDifferentGroupUser) {
                    holder.imageSenderTitle.setText(groupSenderName);
                    holder.imageSenderTitle.setTextColor(senderColor);
                    holder.imageSenderTitle.setVisibility(View.VISIBLE);
                } else {
                    holder.imageSenderTitle.setVisibility(View.GONE);
                }
            }
            float px = AstroChatUtils.convertDpToPixel(200, mContext);

            if (message.incoming) {
                holder.imageMaskContainer.setBackgroundResource(R.drawable.rounded_layout_incoming_bg);
            } else {
                holder.imageMaskContainer.setBackgroundResource(R.drawable.rounded_layout_ougoing_bg);
            }

            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams((int) px, (int) px, Gravity.CENTER);
            holder.progressContainer.setLayoutParams(param);
            holder.imageContainer.setOnClickListener(setupOnClickListener(message, holder));
            holder.imageContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    mListView.setItemChecked(position, true);
                    return true;
                }
            });
            holder.progressContainer.setOnClickListener(setupOnClickListener(message, holder));
            if (message.localPathUri != null && !message.localPathUri.isEmpty()) {
                Glide.with(mContext).load(message.localPathUri).diskCacheStrategy(DiskCacheStrategy.RESULT).placeholder(placeholderDrawable).error(R.drawable.img_imageremoved).into(holder.imageView);
            } else if (message.url != null && !message.url.isEmpty()) {
                Glide.with(mContext).load(message.previewUrl).diskCacheStrategy(DiskCacheStrategy.RESULT).placeholder(placeholderDrawable).error(R.drawable.img_imageremoved).into(holder.imageView);
            } else if (message.isLocation()){

                LatLng latLng = AstroChatUtils.getLatLngFromLocationMessage(message);
                // Stays empty when no coordinates can be read, so there is no map address to load.
                String staticMapUri = "";
                if (latLng != null) {
                    staticMapUri = RequestUtils.host("http://maps.googleapis.com") + "/maps/api/staticmap?zoom=16&size=300x300&markers=color:red|"
                            + latLng.latitude + "," + latLng.longitude;
                }
                Glide.with(mContext).load(staticMapUri).diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .placeholder(placeholderDrawable).error(R.drawable.msg_location).into(holder.imageView);

            }
        }
    }


    /**
     * Chooses status icons and shows or hides the status views for each message type; the checks
     * are separate ifs, so when several states report true the last matching icon wins.
     */
    private void setMessageStatusIcons(Message message, ViewHolder holder) {
        // SMS rows get their own icons here; an outgoing SMS then reaches the fallback branch
        // below, which hides messageStatus again.
        if (message.isSMS()) {
            if (message.isSent()) {
                holder.messageStatus.setImageResource(R.drawable.msg_check_blue);
            }
            if (message.isPending()) {
                holder.messageStatus.setImageResource(R.drawable.msg_check_grey);
            }
        }

        // Only outgoing messages show delivery state.
        if (!message.incoming) {
            if (message.isChat()) {
                holder.messageStatus.setVisibility(View.VISIBLE);

                // Pending and failed messages hide the image timestamp views, so they show no time
                // or tick until they are sent.
                if (message.isPending() || message.isFailed()) {
                    holder.imageTimestamp.setVisibility(View.GONE);
                    holder.imageStatus.setVisibility(View.GONE);
                    holder.imageTimestampContainer.setVisibility(View.GONE);
                }
                if (message.isSent()) {
                    holder.messageStatus.setImageResource(R.drawable.msg_check_grey);
                }
                if (message.isDelivered()) {
                    holder.messageStatus.setImageResource(R.drawable.msg_doublecheck_grey);
                }
                if (message.isRead()) {
                    holder.messageStatus.setImageResource(R.drawable.msg_doublecheck_blue);
                }
            } else if (message.isMedia() || message.isLocation()) {
                holder.contactContainer.setVisibility(View.GONE);
                holder.imageStatus.setVisibility(View.VISIBLE);
                holder.imageTimestamp.setVisibility(View.VISIBLE);
                holder.imageTimestampContainer.setVisibility(View.VISIBLE);

                if (message.isPending() || message.isFailed()) {
                    holder.imageTimestamp.setVisibility(View.GONE);
                    holder.imageStatus.setVisibility(View.GONE);
                    holder.imageTimestampContainer.setVisibility(View.GONE);
                }
                if (message.isSent()) {
                    holder.imageStatus.setImageResource(R.drawable.msg_check_white);
                }
                if (message.isDelivered()) {
                    holder.imageStatus.setImageResource(R.drawable.msg_doublecheck_white);
                }
                if (message.isRead()) {
                    holder.imageStatus.setImageResource(R.drawable.msg_doublecheck_blue);
                }
            } else if (message.isVoice() || message.isAudio()) {
                holder.contactContainer.setVisibility(View.GONE);
                holder.voiceStatus.setVisibility(View.VISIBLE);
                holder.voiceTimestamp.setVisibility(View.VISIBLE);
                holder.voiceTimestampContainer.setVisibility(View.VISIBLE);

                if (message.isPending() || message.isFailed()) {
                    holder.voiceTimestamp.setVisibility(View.GONE);
                    holder.voiceStatus.setVisibility(View.GONE);
                    holder.voiceTimestampContainer.setVisibility(View.GONE);
                }
                if (message.isSent()) {
                    holder.voiceStatus.setImageResource(R.drawable.msg_check_grey);
                }
                if (message.isDelivered()) {
                    holder.voiceStatus.setImageResource(R.drawable.msg_doublecheck_grey);
                }
                if (message.isRead()) {
                    holder.voiceStatus.setImageResource(R.drawable.msg_doublecheck_blue);
                }
            } else if (message.isPDF()) {
                holder.contactStatus.setVisibility(View.VISIBLE);
                holder.contactImage.setImageResource(R.drawable.btn_pdf_download);
                holder.contactTimestampContainer.setVisibility(View.VISIBLE);

                if (message.isPending() || message.isFailed()) {
                    holder.contactTimestamp.setVisibility(View.GONE);
                    holder.contactStatus.setVisibility(View.GONE);
                    holder.contactTimestampContainer.setVisibility(View.GONE);
                }
                if (message.isSent()) {
                    holder.contactStatus.setImageResource(R.drawable.msg_check_white);
                }
                if (message.isDelivered()) {
                    holder.contactStatus.setImageResource(R.drawable.msg_doublecheck_white);
                }
                if (message.isRead()) {
                    holder.contactStatus.setImageResource(R.drawable.msg_doublecheck_blue);
                }
            } else if (message.isVCard()) {
                holder.contactStatus.setVisibility(View.VISIBLE);
                holder.contactImage.setImageResource(R.drawable.btn_contact_download);
                holder.contactTimestampContainer.setVisibility(View.VISIBLE);

                if (message.isPending() || message.isFailed()) {
                    holder.contactTimestamp.setVisibility(View.GONE);
                    holder.contactStatus.setVisibility(View.GONE);
                    holder.contactTimestampContainer.setVisibility(View.GONE);
                }
                if (message.isSent()) {
                    holder.contactStatus.setImageResource(R.drawable.msg_check_white);
                }
                if (message.isDelivered()) {
                    holder.contactStatus.setImageResource(R.drawable.msg_doublecheck_white);
                }
                if (message.isRead()) {
                    holder.contactStatus.setImageResource(R.drawable.msg_doublecheck_blue);
                }
            } else {
                holder.messageStatus.setVisibility(View.GONE);
                holder.imageStatus.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Formats the message time once and writes it to the timestamp view of the section that is
     * visible for this type; text-like types also get the line-fit handling.
     */
    private void setMessageTimestamp(Message message, ViewHolder holder) {
        String timestampText = DateTimeUtils.getInstance().getTimeStampChatArray(DateTimeUtils
                .getMillsFromTimeStamp(message.timestamp));
        if (message.isSMS() || message.isInvitation()) {
            handleSingleMultiLine(holder);
            holder.timestampText.setText(timestampText);
        } else if (message.isSmsAnonymous()) {
            handleSingleMultiLine(holder);
            holder.timestampText.setText(timestampText);
        } else if (message.isMedia() || message.isLocation()) {
            holder.imageTimestamp.setText(timestampText);
            holder.imageContainer.setVisibility(View.VISIBLE);

        } else if (message.isVCard() || message.isPDF()) {
            holder.contactTimestamp.setText(timestampText);
            holder.contactTimestamp.setVisibility(View.VISIBLE);

        } else if (message.isVoice() || message.isAudio()) {
            holder.voiceTimestamp.setText(timestampText);

        } else {

            // Any other type is treated as text and gets the same line-fit handling as SMS.
            handleSingleMultiLine(holder);
            holder.timestampText.setText(timestampText);
        }
    }

    /**
     * Decides whether the timestamp fits beside the last line of text; the answer is cached per
     * message id, so only the first bind of a message waits for layout and measures.
     */
    private void handleSingleMultiLine(ViewHolder holder) {
        final String id = holder.message.id;
        if (timestampHashMap.containsKey(id)) {
            // The cached path rewrites holder.message.text, while the measuring path rewrites
            // whatever the TextView shows.
            renderMessageText(holder, holder.message.text, timestampHashMap.get(id));
        } else {
            // Measure the laid-out text once to decide whether the timestamp fits beside the last line
            holder.messageText.post(() -> {
                // Stays true, meaning the text is left unchanged, unless case 3 finds the
                // timestamp does not fit.
                boolean isMultiline = true;
                int lineCount = holder.messageText.getLineCount();
                // Read when the post runs, not when it was queued, so the message measured is the
                // one the holder shows at that moment.
                String messageId = holder.message.id;
                String text = "";
                if (!renderedIds.contains(messageId)) {
                    Log.d("ChatAdapter", "message id: " + messageId);
                    renderedIds.add(messageId);
                    // A provisional entry, replaced by the real result at the end of this block.
                    timestampHashMap.put(messageId, false);
                    text = holder.messageText.getText().toString();
                    Layout layout = holder.messageText.getLayout();

                    Log.d("ChatAdapter", "total lines: " + String.valueOf(lineCount));
                    String lastLine = text;
                    int start = 0;
                    int end = 0;
                    // Walks the layout's line ends to cut out the last line; with line ends 10, 22
                    // and 30 the last line is text.substring(22, 30).
                    for (int i = 0; i < lineCount; i++) {
                        end = layout.getLineEnd(i);
                        Log.d("ChatAdapter", "line: " + String.valueOf(i) + "," + text.substring(start, end));
                        lastLine = text.substring(start, end);
                        start = end;
                    }

                    // Measures the last line at a 16 dp text size and adds 16 dp of padding to
                    // estimate its drawn width.
                    Rect bounds = new Rect();
                    Paint textPaint = new Paint();
                    textPaint.setTextSize(AstroChatUtils.convertDpToPixel(16, mContext));
                    textPaint.getTextBounds(lastLine, 0, lastLine.length(), bounds);
                    int lastLineWidth = bounds.width() + (int) AstroChatUtils.convertDpToPixel(16, mContext);
                    int txtViewWidth = holder.messageText.getMeasuredWidth();
                    int displayWidth = mPreferencesManager.getDisplayWidth();

                    // Limits in pixels; if 100 dp were 200 px, minTxtWidth would be 260, and on a
                    // 1080 px display singleLineMaxWidth would be 1080 - 300 = 780.
                    int minTxtWidth = (int) AstroChatUtils.convertDpToPixel(100, mContext) + 60;
                    int singleLineMaxWidth = displayWidth - (minTxtWidth + 40);
                    int textDetailsWidth = holder.textDetails.getMeasuredWidth() + (int) AstroChatUtils.convertDpToPixel(15, mContext);

                    Log.d("ChatAdapter", "case all:" + "displayWidth -> " + String.valueOf(displayWidth) + ", txtViewWidth -> " + String.valueOf(txtViewWidth + ", minTxtWidth -> " + String.valueOf(minTxtWidth) + ", singleLineMaxWidth -> " + String.valueOf(singleLineMaxWidth)));

                    // Narrow text views keep the text unchanged.
                    if (txtViewWidth < minTxtWidth) {
                        Log.d("ChatAdapter", "case 1: " + ", for text: " + lastLine);
                    } else if (txtViewWidth > minTxtWidth
                            && txtViewWidth < singleLineMaxWidth
                            && ((txtViewWidth - lastLineWidth) > 80)) {
                        Log.d("ChatAdapter", "case 2: " + ", for text: " + lastLine);
                    } else {
                        Log.d("ChatAdapter", "case 3: " + ", for text: " + lastLine);
                        // Otherwise the free space after the last line is compared with the width
                        // of the timestamp block plus 15 dp; if it is not larger, the trailing
                        // newline is requested.
                        if ((txtViewWidth - lastLineWidth) <= textDetailsWidth) {
                            isMultiline = false;
                        } else {
                            isMultiline = true;
                        }
                    }

                    timestampHashMap.put(holder.message.id, isMultiline);
                    renderMessageText(holder, text, isMultiline);
                }
            });
        }
    }

    /**
     * isMultiline false appends a newline, giving the text an extra line; true leaves the text
     * unchanged.
     */
    private void renderMessageText(ViewHolder holder, String text, boolean isMultiline) {
        String msg = "";
        if (!isMultiline) {
            msg = text + "\n";
        } else {
            msg = text;
        }
        holder.messageText.setText(msg);
    }

    /**
     * Voice, audio and PDF messages are marked read only after they have been downloaded; SMS only
     * updates the database; every other type updates the database and broadcasts the read message,
     * which updateMessageRead has already switched to READ.
     */
    private void markMessageAsRead(Message message) {
        if (message.isAudio() || message.isVoice() || message.isPDF()) {
            if (message.isDownloaded()) {
                AstroDBOperations.updateAstroMessageStatus(mContext, message.id, Message.MessageState.READ);
                Message outgoing = updateMessageRead(message);

                Intent intent = new Intent("at.teltetia.android.service.readMessage");
                // The message sent in the broadcast is the same object held by the row, now
                // carrying the READ state.
                intent.putExtra("at.teltetia.android.service.message.outgoing", outgoing);
                mContext.sendBroadcast(intent);
            }
        } else {

            if (!message.isSMS()) {
                AstroDBOperations.updateAstroMessageStatus(mContext, message.id, Message.MessageState.READ);
                Message outgoing = updateMessageRead(message);

                Intent intent = new Intent("at.teltetia.android.service.readMessage");
                intent.putExtra("at.teltetia.android.service.message.outgoing", outgoing);
                mContext.sendBroadcast(intent);
            } else {
                AstroDBOperations.updateAstroMessageStatus(mContext, message.id, Message.MessageState.READ);
            }
        }
    }


    /**
     * Returns the adapter's own set, not a copy, so later selection changes and removeSelection
     * show through it.
     */
    public Set<Message> getSelectedMessages() {
        return mSelectedItemMessages;
    }

    public Set<String> getSelectedItemMessageIds() {
        return mSelectedItemMessageIds;
    }

    /**
     * The tag must be a ViewHolder set by newView; any other object throws ClassCastException.
     */
    public Message getMessageByViewHolderTag(Object viewHolderTag) {
        ViewHolder vh = (ViewHolder) viewHolderTag;
        return vh.message;
    }

    /**
     * Formats as mm:ss with hours dropped; 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, so
     * "02:05", and 3725000 ms also gives "02:05".
     */
    public String convertMillisecondsToString(long milliseconds) {

        return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(milliseconds) -
                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliseconds)),
                TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)));
    }

    /**
     * Only logs the checked id.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, @IdRes int i) {
        Log.d("Chatactivity", "button pressed with id: " + String.valueOf(i));
    }

    /**
     * Plays when nothing is running, toggles play and pause when the running row is tapped, and
     * resets the running row before starting a different one, so at most one recording plays.
     */
    private View.OnClickListener onVoiceControlClickListener(final ViewHolder holder, final Message message) {
        return view -> {
            // True when the button currently shows the not-playing state, meaning this tap should
            // start playback.
            boolean isPlaying = !holder.voiceControlButton.getIsPlaying();
            if (mRunningViewHolder == null) {
                controlPlay(holder, message);
            } else {
                if (mRunningViewHolder.equals(holder)) {
                    if (isPlaying) {
                        controlPlay(holder, message);
                    } else {
                        controlPause();
                    }
                } else {
                    // The other row is reset to its own stored duration before this row is played.
                    controlReset(mRunningViewHolder, mRunningViewHolder.message.duration);
                    controlPlay(holder, message);
                }
            }
        };
    }

    /**
     * One listener per bound row; both touch callbacks act only when the dragged bar belongs to
     * the running row.
     */
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener() {
        return new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // pause media player to stop updates

                if (mediaPlayer != null && mRunningViewHolder != null && mRunningViewHolder.voiceSeekBar == seekBar) {
                    controlPause();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // we just start playing the recording at the desired progress

                if (mediaPlayer != null) {
                    if (mRunningViewHolder != null && mRunningViewHolder.voiceSeekBar == seekBar) {
                        // The player jumps to the dragged position before playback resumes.
                        mediaPlayer.seekTo(seekBar.getProgress());
                        controlPlay(mRunningViewHolder, mRunningViewHolder.message);

                    }
                }
            }
        };
    }

    /**
     * Resumes the existing player if there is one. MediaPlayer.create returns null when the file cannot be
     * opened. The resulting exception lands in the catch, which shows a toast and marks the
     * message FAILED.
     */
    private void controlPlay(ViewHolder viewHolder, Message message) {
        // A new player starts where this row's seek bar stands, which is 0 after a bind or
        // wherever the user dragged it.
        if (mediaPlayer == null) {
            if (message.localPathUri != null && !message.localPathUri.isEmpty()) {

                mediaPlayer = MediaPlayer.create(mContext, Uri.parse(message.localPathUri));

                try {

                    viewHolder.voiceSeekBar.setMax(mediaPlayer.getDuration());
                    viewHolder.voiceTimer.setText(convertMillisecondsToString(mediaPlayer.getDuration()));
                    // Completion resets the row this listener was created for, using the running
                    // row's stored duration for the timer text.
                    mediaPlayer.setOnCompletionListener(player -> controlReset(viewHolder, mRunningViewHolder.message.duration));
                    myHandler.postDelayed(updateVoiceMsgTime, 100);
                    // Set before seekTo and start, so the update loop posted just above finds the
                    // running row when it first fires.
                    mRunningViewHolder = viewHolder;
                    mediaPlayer.seekTo(viewHolder.voiceSeekBar.getProgress());
                    mediaPlayer.start();
                    mRunningViewHolder.voiceControlButton.setIsPlaying(true);

                } catch (Exception e) {
                    e.printStackTrace();

                    Toast.makeText(mContext, mContext.getResources().getString(R.string.toast_file_not_found), Toast.LENGTH_LONG).show();
                    AstroDBOperations.updateAstroMessageStatus(mContext, message.id, Message.MessageState.FAILED);
                }
            } else {

                // No local file: the user is told, and the message is marked FAILED so the status
                // button offers a retry on the next bind.
                Toast.makeText(mContext, mContext.getResources().getString(R.string.toast_file_not_found), Toast.LENGTH_LONG).show();
                AstroDBOperations.updateAstroMessageStatus(mContext, message.id, Message.MessageState.FAILED);
            }
        } else {
            // Resumes the existing player; removeCallbacks before postDelayed keeps just one
            // update loop queued.
            mediaPlayer.start();
            viewHolder.voiceControlButton.setIsPlaying(true);
            myHandler.removeCallbacks(updateVoiceMsgTime);
            myHandler.postDelayed(updateVoiceMsgTime, 100);
        }
    }

    /**
     * Expects a player and a running row to exist; the callers check this first or know the row is
     * running.
     */
    private void controlPause() {
        mediaPlayer.pause();
        mRunningViewHolder.voiceControlButton.setIsPlaying(false);
        myHandler.removeCallbacks(updateVoiceMsgTime);
    }

    /**
     * The player is stopped, reset and released, then set to null so the next controlPlay creates
     * a new one; the passed duration is formatted as milliseconds for the timer.
     */
    private void controlReset(ViewHolder viewHolder, int seconds) {
        mediaPlayer.stop();
        mediaPlayer.reset();
        mediaPlayer.release();
        mediaPlayer = null;
        mRunningViewHolder = null;
        viewHolder.voiceSeekBar.setProgress(0);
        viewHolder.voiceTimer.setText(convertMillisecondsToString(seconds));
        viewHolder.voiceControlButton.setIsPlaying(false);
        myHandler.removeCallbacks(updateVoiceMsgTime);
    }

    /**
     * Handles taps on image and location rows: pending or failed media is retried or cancelled,
     * and finished messages open a map app or the image preview.
     */
    private View.OnClickListener setupOnClickListener(final Message message, final ViewHolder holder) {
        return view -> {

            // Chat messages never act on these taps.
            if (!message.isChat()) {
                if (message.isPending() || message.isFailed()) {
                    // Only the database is moved back to PENDING; the in-memory message still
                    // reports failed, so the branches below take the failed path.
                    if (message.isFailed())
                        AstroDBOperations.updateAstroMessageStatus(mContext, message.id, Message.MessageState.PENDING);
                    if (message.isMedia()) {
                        // Incoming media, pending or failed, starts its download through a
                        // broadcast and shows the progress bar at once.
                        if (message.incoming) {
                            Intent intent = new Intent("at.teltetia.android.service.sendMedia");
                            intent.putExtra("at.teltetia.android.service.message.outgoing", message);
                            mContext.sendBroadcast(intent);
                            holder.horizontalProgress.setVisibility(View.VISIBLE);
                        } else if (message.isFailed()) {
                            Intent intent = new Intent("at.teltetia.android.service.sendMedia");
                            intent.putExtra("at.teltetia.android.service.message.outgoing", message);
                            mContext.sendBroadcast(intent);
                        } else {
                            // Pending outgoing media is marked FAILED here after the pending
                            // requests for its local path are cancelled.
                            AstroChatApplication.getInstance().cancelPendingRequests(message.localPathUri);
                            AstroDBOperations.updateAstroMessageStatus(mContext, message.id, Message.MessageState.FAILED);
                        }
                    }
                }
                // Sent, delivered, read and received messages open a viewer rather than retrying.
                if (message.isReceived() || message.isRead() || message.isSent() || message.isDelivered()) {
                    if (message.isLocation()) {

                        LatLng position = AstroChatUtils.getLatLngFromLocationMessage(message);
                        if (position != null) {
                            // For 48.2, 16.37 the URI is geo:48.2,16.37 with a q parameter holding
                            // the encoded coordinates followed by () and z=16 for the zoom.
                            String location = "geo:" + position.latitude + "," + position.longitude;
                            Uri gmmIntentUri = Uri.parse(location +
                                    "?q=" + Uri.encode(position.latitude +
                                    "," + position.longitude + "()") + "&z=16");

                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                            // Starting the activity only when an app can handle the geo URI avoids
                            // an ActivityNotFoundException; otherwise the user sees a toast.
                            if (mapIntent.resolveActivity(mContext.getPackageManager()) != null) {
                                mContext.startActivity(mapIntent);
                            } else {
                                Toast.makeText(mContext, mContext.getResources().getString(R.string.chat_adapter_map_couldnt_load), Toast.LENGTH_LONG).show();
                            }
                        }
                    } else if (message.isMedia()) {

                        Intent intent = new Intent(mContext, ViewPagerPreviewActivity.class);
                        intent.putExtra("extraConversationId", message.conversationId);
                        // The adapter's context is cast to ChatActivity here, so image rows can be
                        // opened only when the adapter belongs to that activity; the result comes
                        // back under request code 700.
                        intent.putExtra("extraSelectedImgUri", message.localPathUri);
                        ((ChatActivity) mContext).startProgressDialog();
                        ((ChatActivity) mContext).startActivityForResult(intent, 700);
                    }
                }
            }
        };
    }

    /**
     * Builds the tap handler for contact cards, which opens the system contact editor prefilled
     * with the shared contact's name and data rows.
     */
    private View.OnClickListener setupVcardOnClickListener(final Message message) {
        return new View.OnClickListener() {
            Gson gson = new Gson();
            // Parsed once when the listener is created; a parse failure leaves null, and the tap
            // then ends in insertContactData's catch, where it is only printed.
            SharedContact sharedContact = parseSharedContact(gson, message.text);

            @Override
            public void onClick(View view) {
                // Called with isUpdate false, so the insert-or-edit action with the contact item
                // type is used.
                insertContactData(sharedContact, false);
            }

            // Any failure while building or starting the intent is caught and printed, so a tap on
            // a malformed card does nothing visible.
            private void insertContactData(SharedContact sharedContact, boolean isUpdate) {
                try {
                    ArrayList<ContentValues> values = AstroChatUtils.getSharedContactData(sharedContact);
                    Intent intent = new Intent();

                    if (isUpdate) {
                        intent = new Intent(Intent.ACTION_INSERT,
                                ContactsContract.Contacts.CONTENT_URI);
                    } else {
                        intent.setAction(Intent.ACTION_INSERT_OR_EDIT);
                        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                    }
                    intent.putExtra(ContactsContract.Intents.Insert.NAME, sharedContact.contactName);
                    intent.putParcelableArrayListExtra
                            (ContactsContract.Intents.Insert.DATA, values);
                    mContext.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Returns null instead of throwing when the text is not valid contact JSON.
     */
    private SharedContact parseSharedContact(Gson gson, String text) {
        try {
            return gson.fromJson(text, SharedContact.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Opens a PDF that has a local path; an incoming PDF without one is requested for download
     * through a broadcast, and an outgoing PDF without one does nothing.
     */
    private View.OnClickListener setupPDFOnClickListener(final Message message) {
        return (view) -> {

            if (!message.localPathUri.isEmpty()) {
                File file = new File(message.localPathUri);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "application/pdf");
                // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                // A chooser lets the user pick the app; with no viewer installed the exception is
                // caught and printed.
                Intent chooserIntent = Intent.createChooser(intent, "Open File");
                try {
                    mContext.startActivity(chooserIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                if (message.incoming) {
                    Intent intent = new Intent("at.teltetia.android.service.downloadPDF");
                    intent.putExtra("at.teltetia.android.service.message.outgoing", message);
                    mContext.sendBroadcast(intent);
                }
            }
        };
    }

    /**
     * For a failed message the tap retries, downloading an incoming voice or resending an outgoing
     * one, and shows a spinner with a cancel icon; for any other state the tap cancels the pending
     * transfer and marks the message FAILED.
     */
    private View.OnClickListener setupOnVoiceStatusListener(ViewHolder holder, boolean isPdfDownloadError, Message message) {
        return (view) -> {
            if (isPdfDownloadError) {
                if (message.incoming) {
                    holder.voiceStatusProgress.setVisibility(View.VISIBLE);
                    holder.voiceStatusButton.setBackgroundResource(R.drawable.btn_image_cancel);
                    Intent intent = new Intent("at.teltetia.android.service.downloadVoice");
                    intent.putExtra("at.teltetia.android.service.message.outgoing", message);
                    mContext.sendBroadcast(intent);
                } else {
                    holder.voiceStatusProgress.setVisibility(View.VISIBLE);
                    holder.voiceStatusButton.setBackgroundResource(R.drawable.btn_image_cancel);
                    Intent intent = new Intent("at.teltetia.android.service.sendVoice");
                    intent.putExtra("at.teltetia.android.service.message.outgoing", message);
                    mContext.sendBroadcast(intent);
                }
            } else {
                // The button is switched to retry right away, before the database change causes
                // the row to be bound again.
                holder.voiceStatusProgress.setVisibility(View.GONE);
                holder.voiceStatusButton.setBackgroundResource(R.drawable.btn_image_retry);
                AstroDBOperations.updateAstroMessageStatus(mContext, message.id, Message.MessageState.FAILED);
                AstroChatApplication.getInstance().cancelPendingRequests(message.localPathUri);
            }
        };
    }

    /**
     * Child views of one row, filled once in newView and reused each time bindView recycles the
     * row; fields found only in the other layout stay null.
     */
    static class ViewHolder {
        LinearLayout bubble;
        CircleImageView avatarImage;
        RelativeLayout messageBubbleContainer;
        RelativeLayout singleMessageContainer;
        RelativeLayout textDetails;
        ImageView messageStatus;
        TextView timestampText;
        TextView messageText;
        /**
         * The message last bound to this row; click handlers, the line-fit measurement and
         * selection all read it.
         */
        Message message;
        TextView groupSenderTitle;
        TextView avatarInitialText;
        TextView conversationHeader;
        TextView eventHeader;
        Button loadMoreButton;

        // Image view

        TextView imageSenderTitle;
        RelativeLayout imageContainer;
        ImageView imageView;
        RelativeLayout progressContainer;
        RelativeLayout imageTimestampContainer;
        TextView imageTimestamp;
        RelativeLayout imageMaskContainer;
        ImageView imageStatus;
        FrameLayout imageOverlay;
        ProgressBar horizontalProgress;
        TextView actionTextAbove;
        TextView actionTextBelow;
        ImageButton actionButton;

        // Contact View
        RelativeLayout contactContainer;
        TextView contactName;
        TextView contactReceived;
        TextView contactTapToDownload;
        TextView contactTimestamp;
        RelativeLayout contactTimestampContainer;
        ImageView contactStatus;
        ImageView contactImage;
        RelativeLayout contactOverlay;
        TextView contactSenderTitle;

        //Voice Player
        RelativeLayout voiceContainer;
        CustomControlButton voiceControlButton;
        TextView voiceTimer;
        SeekBar voiceSeekBar;
        TextView voiceTimestamp;
        ImageView voiceStatus;
        ImageButton voiceStatusButton;
        ProgressBar voiceStatusProgress;
        RelativeLayout voiceTimestampContainer;
        ImageView voiceBadge;
        TextView voiceSenderTitle;

        TextView voiceType;

        /**
         * Only the adapter creates holders, in newView.
         */
        private ViewHolder() {}
    }
}
