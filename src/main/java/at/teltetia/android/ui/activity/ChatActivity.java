/*
 * Drives one chat screen for a single contact, a group or the chat bot. It resolves the contact,
 * group and conversation from the launching intent or a phone-book view, builds the toolbar,
 * message-type spinner and input controls, and pages the conversation's messages from the content
 * provider into a ChatAdapter through a cursor loader. Outgoing text, voice, audio, PDF, contact
 * and location messages are built by createMessage and mostly handed to sendMessage, which routes
 * them as broadcasts or through requestHandlingService. Typing state goes out over the socket from
 * the text watcher and comes back through EventBus events, broadcasts and mTypingMap, while a
 * ChatBotManager state string switches bot input between free text, numeric date entry and yes/no
 * buttons. Receivers, the loader, the MediaRecorder and the active-chat preferences are set up in
 * onResume and torn down in onPause, so those two methods must stay paired.
 */
package at.teltetia.android.ui.activity;

import android.Manifest;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.content.CursorLoader;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import at.teltetia.android.R;
import at.teltetia.android.adapter.ChatAdapter;
import at.teltetia.android.adapter.SpinnerAdapter;
import at.teltetia.android.application.AstroChatApplication;
import at.teltetia.android.application.ChatBotManager;
import at.teltetia.android.application.PreferencesManager;
import at.teltetia.android.data.Contact;
import at.teltetia.android.data.Conversation;
import at.teltetia.android.data.Group;
import at.teltetia.android.data.Message;
import at.teltetia.android.data.PhoneNumber;
import at.teltetia.android.data.SharedContact;
import at.teltetia.android.data.TypingEvent;
import at.teltetia.android.data.utils.ModelsUtils;
import at.teltetia.android.db.contentprovider.AstroChatContentProvider;
import at.teltetia.android.db.database.AstroDBOperations;
import at.teltetia.android.db.query.AstroQueries;
import at.teltetia.android.event.ServicePermissionEvent;
import at.teltetia.android.event.SocketEvent;
import at.teltetia.android.event.UserLastSeenEvent;
import at.teltetia.android.event.UserTypingEvent;
import at.teltetia.android.listener.OnDialogDismissListener;
import at.teltetia.android.listener.OnLoadMoreListener;
import at.teltetia.android.registration.ui.activity.RegistrationActivity;
import at.teltetia.android.syncadapter.SyncAdapterUtils;
import at.teltetia.android.ui.base.BaseActivity;
import at.teltetia.android.ui.dialog.BlockContactConfirmationDialog;
import at.teltetia.android.ui.dialog.ClearChatDialog;
import at.teltetia.android.ui.dialog.InviteContactDialogFragment;
import at.teltetia.android.ui.dialog.MessageTypeSelectDialogFragment;
import at.teltetia.android.ui.dialog.NotEnoughSMSCreditsDialogFragment;
import at.teltetia.android.ui.dialog.UnblockContactConfirmationDialog;
import at.teltetia.android.util.AstroChatUtils;
import at.teltetia.android.util.AstroTextUtils;
import at.teltetia.android.util.AvatarIconUtils;
import at.teltetia.android.util.DateTimeUtils;
import at.teltetia.android.util.FileUtils;
import at.teltetia.android.view.AvatarImageView;
import at.teltetia.android.view.IconizedMenu;
import at.teltetia.android.view.RoundedCustomButton;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import io.socket.client.Socket;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;

/**
 * The activity is itself the callback for the recorder, the message loader, the edit-text watcher,
 * the bot manager, the confirmation dialogs and the adapter's load-more button, so all of those
 * paths meet in the shared fields below.
 */
public class ChatActivity extends BaseActivity implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener,
        LoaderManager.LoaderCallbacks<Cursor>, TextWatcher, ChatBotManager.BotListener, OnDialogDismissListener, OnLoadMoreListener {

    public static final String CONVERSATION_EXTRA = "conversationId";
    public static final String CONTACT_EXTRA = "contactMsisdn";
    public static final String TYPING_STATUS_EXTRA = "typingStatus";
    public static final String TYPING_STATUS_TAG = "typingStatusNotification";
    public static final String TYPING_STATUS_ACTIVE_USER = "typingStatusActiveUser";
    public static final String GROUP_EXTRA = "groupContacts";
    public static final String BOT_KEYBOARD_EXTRA = "botKeyboardExtra";
    public static final String BOT_KEYBOARD_NUMERIC = "botKeyboardNumeric";
    public static final String BOT_KEYBOARD_TEXT = "botKeyboardText";
    public static final String CONTACT_UPDATED_REQUEST = "astroContactUpdated";
    public static final String BOT_REPLY_BROADCAST = "botReplyBroadcast";
    public static final String MULTILEVEL_ACTION = "multilevelAction";
    /**
     * Keys for values kept across recreation; onCreate reads them from the saved bundle before
     * calling super.
     */
    private static final String LAST_SEEN_KEY = "LAST_SEEN_TIMESTAMP";
    /**
     * The only cursor loader this screen uses; onResume picks initLoader or restartLoader
     * depending on whether it already exists.
     */
    private static final int LOADER_ID = 5;
    /**
     * Milliseconds without a text change before onTypingTimeout sends the stop-typing event; each
     * keystroke postpones it again.
     */
    private static final int TYPING_TIMER_LENGTH = 600;
    /**
     * Request codes for startActivityForResult; onActivityResult tests each one against the result
     * code to choose what to send.
     */
    private static final int USER_LOCATION_REQUEST_CODE = 200;
    private static final int PICK_CONTACT_REQUEST_CODE = 300;
    private static final int PICK_AUDIO_REQUEST_CODE = 400;
    private static final int PICK_PDF_REQUEST_CODE = 500;
    private static final int EDIT_GROUP_REQUEST_CODE=600;
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes; a picked mp3 or PDF longer than this is refused with a
     * toast instead of being sent.
     */
    private static final int MAX_ALLOWED_FILE_SIZE = 10 * 1024 * 1024;//in bytes
    private static final String TAG = "ChatActivity";
    public final static String URI_EXTRA = "uriExtra";
    public final static String USER_LOCATION_EXTRA = "positionExtra";
    public final static String STORE_ACTION = "STORE_ACTION";
    private static final String LIST_STATE_KEY = "LIST_STATE";
    private static final int PREVIEW_IMAGE_REQUEST_CODE = 100;
    public static final int VIEW_PAGER_REQUEST_CODE = 700;
    /**
     * Milliseconds used by beforeTextChanged: mLastTypingEventSentAt is refreshed only when more
     * than 2400 ms have passed since its last value.
     */
    private static final long TYPING_EVENTS_INTERVAL = 2400;

    protected DisplayImageOptions displayOptions;

    private ImageView mFloatingRecordImg;
    private TextView mSlideCancelTextView;
    private LinearLayout mBasicMsgLayout;
    private LinearLayout mFrameContainer;
    private ListView mListView;
    private ChatAdapter mChatAdapter;
    private PreferencesManager mPreferencesManager;
    private String mSelectedMessageType;
    private Spinner mMessageTypeSpinner;
    /**
     * Message types by spinner row for contacts that are app users and for groups;
     * handleUIUpdateOnSpinnerClick reads it by position, so its order must match the spinner texts
     * and mEditTextHints.
     */
    private String[] mMessageType = {Message.Type.CHAT.name(), Message.Type.SMS.name(),
            Message.Type.SMS_ANONYMOUS.name(), ""};
    /**
     * Row order for contacts that are not app users; choosing the INVITATION row makes a tap on
     * the edit text open the invite dialog instead of typing.
     */
    private String[] mMessageTypeNoChatOption = {Message.Type.SMS.name(), Message.Type.SMS_ANONYMOUS.name(), "",
            Message.Type.INVITATION.name()};
    private String[] mSpinnerTexts;
    private String[] mSpinnerTextsNoChatOption;
    private String[] mSpinnerGroupTexts;
    private TypedArray mSpinnerImages;
    private TypedArray mSpinnerImagesNoChatOption;
    private TypedArray mSpinnerGroupImages;
    private TypedArray mAttachedSpinnerImages;
    private String[] mEditTextHints;
    private String[] mEditTextHintsNoChatOption;
    private String[] mAttachedSpinnerTexts;

    /**
     * Page size of the message window; the loader reads this many rows from tempOffsetRow, and
     * onLoadMoreButtonPressed grows it by 10.
     */
    private int tempLimitationRow = 20;
    /**
     * Start row of the window, always recomputed as total messages minus tempLimitationRow so the
     * window ends at the newest message.
     */
    private int tempOffsetRow = 0;
    /**
     * Total messages in the conversation; when it exceeds the page size the adapter shows its
     * load-more control.
     */
    private int mAllMessagesCount;
    /**
     * True until the first onLoadFinished has run, which then switches the list to always-scroll
     * transcript mode.
     */
    private boolean isFirstTime = true;
    private boolean mShouldAnimate = false;
    /**
     * -1 means no non-empty cursor has arrived yet; onLoadFinished compares it with each new
     * cursor's count to notice growth.
     */
    private int mPreviousCursorCount = -1;

    private ImageButton mSendButton;
    private ImageButton mMicrophoneButton;
    private EditText mMessageEditText;
    private FrameLayout mAttachedSpinnerLinear;
    private RelativeLayout mVoiceLayout;
    private ImageView mRecordImgView;
    private MediaRecorder mMediaRecorder;
    private Chronometer mVoiceTimerChrono;
    /**
     * Path of the recording in progress; empty when no file is being written, and stopRecording
     * resets it to empty when it finishes.
     */
    private String mOutputFile = "";
    private Uri mAudioUri = null;

    /**
     * Drag geometry for the floating record button: screen width and button width come from
     * getDisplayMetrics, the delta and position from the touch listener.
     */
    private int containerWidth = 0;
    private int floatingButtonWidth = 0;
    private int maxAllowedRightMargin = 0;
    private int xDelta = 0;
    private int currentXPos = 0;
    /**
     * Set when the record button is dragged past the cancel threshold; stopRecording then deletes
     * the file instead of sending it.
     */
    private boolean shoulDropAudio = false;
    private boolean isRecording = false;
    /**
     * Keeps endAnimation from running its fade-out twice for one press, since both a cancel drag
     * and the later ACTION_UP call it.
     */
    private boolean recBtnAnimatedOnce = false;
    /**
     * Text length seen by the previous afterTextChanged, so the send/microphone swap runs only on
     * the empty to non-empty transition.
     */
    private int mPreviousMsgTextSize = 0;
    private long mLastTypingEventSentAt = 0;

    /**
     * Created with the activity, so it posts to the main thread; used for the typing timeout,
     * delayed keyboard switches and the posted loader restart.
     */
    private Handler mHandler = new Handler();
    /**
     * Timer of the current microphone press; a new ACTION_DOWN cancels the old one before
     * replacing it.
     */
    private Timer mRecordTimer;

    private ProgressDialog mProgressDialog;
    private LinearLayout mActionContainer;
    private RoundedCustomButton mNegativeBtn;
    private RoundedCustomButton mPositiveBtn;
    private AvatarImageView mAvatarImageView;
    private AvatarImageView mAvatarImageViewNoName;
    private TextView mAvatarTextView;
    private TextView mTitleTextView;
    private TextView mSubTitleTextView;
    private View mCustomView;
    private Toolbar toolbar;
    private ImageView mDropDownImageView;
    private PopupWindow mPopupWindow;
    private Conversation mConversation;
    private Contact mContact;
    private Group mGroup;
    private String mUserMsisdn;
    private String mLastSeenTimeStamp;
    private EventBus mEventBus = EventBus.getDefault();
    private Socket mSocket;
    private boolean mTyping = false;
    private ClipboardManager mClipboardManager;
    private Parcelable mlistViewState = null;
    /**
     * isKeyboardNumeric puts the input into date-entry mode for the bot; ignoreNumericWatcher is
     * raised while numericMsgConstructed rewrites the text so the text changes it causes are not
     * processed again.
     */
    private boolean isKeyboardNumeric, ignoreNumericWatcher;
    /**
     * Image source remembered across a permission request, so handlePermissionResult opens the
     * preview with the source the user picked.
     */
    private String mSelectedImageSrc = "pickImageCamera";
    private ChatBotManager mChatBotManager;
    /**
     * Typing state per contact, filled by initTypingMap and updated from socket events and the
     * bot; startTypingAnimation builds the typing banner from it.
     */
    private HashMap<Contact, Boolean> mTypingMap = new HashMap<>();
    private RelativeLayout mTypingRelative;
    private TextView mTypingUsers;

    /**
     * Message count of the conversation; while it is zero onTextChanged sends no typing events.
     */
    private int messagesCounter;

    //ActionBar Spinner fields
    private SpinnerAdapter mSpinnerAdapter;
    /**
     * Spinner row restored by updateSpinnerSelection on every resume.
     */
    private int mSelectedSpinnerPosition = 0;
    private boolean isGroupChat = false;

    //ActionBar MenuItems
    private MenuItem mBlockItem;
    private MenuItem mUnblockItem;
    private MenuItem mAddContactOrViewInfoItem;
    private MenuItem mGroupInfo;
    private MenuItem mCopyMenuItem;
    private MenuItem mShareMenuItem;
    private MenuItem mAttachFileItem;
    private MenuItem mClearChat;

    /**
     * Shows the contact's last-seen time in the toolbar subtitle and stores it in the database;
     * any failure, for example no single contact in a group chat, is printed and ignored.
     */
    @Subscribe
    public void onEvent(UserLastSeenEvent event) {
        try {
            mLastSeenTimeStamp = event.getmTimestamp();
            mSubTitleTextView.setText(AstroTextUtils.getLastSeenSpannableString(ChatActivity.this, getResources().getString(R.string.get_last_seen), mLastSeenTimeStamp));
            AstroDBOperations.updateAstroContactLastSeen(ChatActivity.this, mContact.msisdn, mLastSeenTimeStamp);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Feeds a remote typing change for one msisdn into the typing map, which then redraws the
     * typing banner.
     */
    @Subscribe
    public void onEvent(UserTypingEvent event) {
        if (event != null) {
            try {
                    refreshTypingMap(new Pair<>(event.getmMsisdn(), event.ismIsTyping()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards the permissions a service reports as missing to the runtime permission request.
     */
    @Subscribe
    public void onEvent(ServicePermissionEvent event) {
        checkStoragePermission(event.getmRequiredPermissions());
    }

    /**
     * Wires views and listeners, resolves who the chat is with and then initialises the rest;
     * every init step after the intent parsing reads mContact, mGroup or mConversation, so that
     * parsing must come first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so the list position and last-seen text are already set when
        // onResume applies them.
        if (savedInstanceState != null) {
            // Retrieve list state and list/item positions
            mlistViewState = savedInstanceState.getParcelable(LIST_STATE_KEY);
            if (savedInstanceState.containsKey(LAST_SEEN_KEY)) {
                mLastSeenTimeStamp = savedInstanceState.getString(LAST_SEEN_KEY);
            }
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        mFrameContainer = (LinearLayout) findViewById(R.id.activity_chat_frame_container);
        mFrameContainer.setOnClickListener(setupOnMainFrameClicklistener());
        mBasicMsgLayout = (LinearLayout) findViewById(R.id.basic_text_linearLayout);
        mFloatingRecordImg = (ImageView) findViewById(R.id.floating_record_img);
        mDropDownImageView = (ImageView) findViewById(R.id.activity_chat_dropdown);
        mListView = (ListView) findViewById(R.id.activity_chat_listView);
        mActionContainer = (LinearLayout) findViewById(R.id.msg_container_actions);

        mPositiveBtn = (RoundedCustomButton) findViewById(R.id.msg_positive_btn);
        mNegativeBtn = (RoundedCustomButton) findViewById(R.id.msg_negative_btn);
        mCustomView = LayoutInflater.from(this).inflate(R.layout.action_bar_custom_view, null);
        mAvatarImageView = (AvatarImageView) mCustomView.findViewById(R.id.contactAvatarImageView);
        mAvatarImageViewNoName = (AvatarImageView) mCustomView.findViewById(R.id.contactAvatarNoNameBackground);
        mAvatarTextView = (TextView) mCustomView.findViewById(R.id.contactAvatarTextView);
        mTitleTextView = (TextView) mCustomView.findViewById(R.id.title);
        mSubTitleTextView = (TextView) mCustomView.findViewById(R.id.subtitle);
        mAttachedSpinnerLinear = (FrameLayout) findViewById(R.id.activity_chat_attach_linear);
        mSendButton = (ImageButton) findViewById(R.id.activity_chat_send_button);
        mMicrophoneButton = (ImageButton) findViewById(R.id.activity_chat_microphone_button);
        mMessageEditText = (EditText) findViewById(R.id.activity_chat_editText);
        mMessageTypeSpinner = (Spinner) findViewById(R.id.activity_chat_spinner);

        mTypingRelative = (RelativeLayout) findViewById(R.id.msg_typing_container);
        mTypingUsers = (TextView) findViewById(R.id.msg_typing_users);
        initRecordingVoiceLayout();

        mChatBotManager = ChatBotManager.getInstance();
        mChatBotManager.setBotListener(this);

        mPreferencesManager = PreferencesManager.getInstance(this);
        mClipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        initResourceArrays();

        Intent intent = getIntent();

        // An intent with an action comes from outside the app (the phone book's view action);
        // internal launches carry contact or group extras instead.
        if (intent.getAction() != null) {
            getContactAndConversationFromPhoneBook(intent);
        }else{
            getContactAndConversationFromIntent(intent);
        }

        // The socket is fetched before any text listener is attached, because onTextChanged emits
        // typing events on it.
        mSocket = AstroChatApplication.getInstance().getmSocket();
        initTypingMap();
        initUserInfo();
        initActionBar();
        initSpinner();
        initChatArrayAdapterAndListView();
        initSendMicButton();

        // Without a connection the edit text is disabled and shows a not-connected hint;
        // onNetworkStateChanged enables it again later.
        if (AstroChatUtils.hasInternetConnection(this)) {
            initMessageEditText();
        } else {
             freezeChatFeatures();
        }

        hideSoftKeyboard();
        mProgressDialog = new ProgressDialog(this);

        // mShouldAnimate lets afterTextChanged animate the attach button out when text is typed;
        // it stays off for bots, which have no attach button.
        if (mContact != null) {
            /* Attach button on/off animation when text is changed */
            mShouldAnimate = true;
            if (mContact.name != null && mContact.isBot()) {
                mShouldAnimate = false;
                // Resumes the bot conversation at its last stored step with no user text and no
                // delay, so the input mode matches that step at once.
                android.support.v4.util.Pair<String, Boolean> pair = mChatBotManager.getBotLastState();
                handleBotStateChanges(pair.first, "", 0);
            }
        }

        // A contact whose SMS cost is still 0 triggers a sync refresh so the cost is known before
        // an SMS is attempted.
        checkContactSMSCost();
    }

    /**
     * Rebinds everything onPause released: loader, receivers, recorder and the active-chat
     * preferences.
     */
    @Override
    protected void onResume() {
        getDisplayMetrics();

        if (mlistViewState != null) {
            this.mListView.onRestoreInstanceState(mlistViewState);
        }

        // If the loader already exists it is restarted so the window reflects messages that
        // arrived while paused.
        Loader<Cursor> cursorLoader = getSupportLoaderManager().getLoader(LOADER_ID);
        if (cursorLoader != null) {
            getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
        } else {
            getSupportLoaderManager().initLoader(LOADER_ID, null, this);
        }

        if (mLastSeenTimeStamp != null && !mLastSeenTimeStamp.isEmpty()) {
            mSubTitleTextView.setText(AstroTextUtils.getLastSeenSpannableString(this, getResources().getString(R.string.get_last_seen), mLastSeenTimeStamp));
        }

        // Marks this contact or group as the active chat; onPause clears both values again.
        if (mContact != null) {
            mPreferencesManager.setActiveChatUser(mContact.msisdn);

        }

        if (mGroup!=null) {
            mPreferencesManager.setActiveChatGroup(mGroup.mId);
            mShouldAnimate= true;
        }


        updateSpinnerSelection();

        // These four receivers must match the unregisterReceiver calls in onPause, which would
        // throw for a receiver that was never registered.
        registerReceiver(mTypingStatusBroadCastReceiver, new IntentFilter(TYPING_STATUS_TAG));
        registerReceiver(mContactUpdatedBroadCastReceiver, new IntentFilter(CONTACT_UPDATED_REQUEST));
        registerReceiver(mParticipantsUpdatedBroadcastReceiver, new IntentFilter("groupUpdated"));
        registerReceiver(mAstrobotReplied, new IntentFilter(BOT_REPLY_BROADCAST));

        stopProgressDialog();

        // A fresh recorder each time, because onPause releases the previous one and a released
        // MediaRecorder cannot be used again.
        mMediaRecorder = new MediaRecorder();
        mMediaRecorder.setOnErrorListener(this);
        mMediaRecorder.setOnInfoListener(this);


        // Registration is checked first because EventBus rejects a second register of the same
        // subscriber; the matching unregister happens only in onDestroy.
        if (!mEventBus.isRegistered(this)) {
            mEventBus.register(this);
        }


        super.onResume();
    }

    /**
     * Undoes onResume: clears the active chat markers and any pending invitation flag, unregisters
     * receivers and releases the recorder.
     */
    @Override
    protected void onPause() {
        mPreferencesManager.setActiveChatUser("");
        mPreferencesManager.setActiveChatGroup("");
        if (mPreferencesManager.isContactInvitationPending()) {
            mPreferencesManager.setContactInvitationPending(false);
        }

        unregisterReceiver(mTypingStatusBroadCastReceiver);
        unregisterReceiver(mContactUpdatedBroadCastReceiver);
        unregisterReceiver(mParticipantsUpdatedBroadcastReceiver);
        unregisterReceiver(mAstrobotReplied);
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
        }

        // Asks the bot manager for a typing map with typing switched off and stores it for the
        // conversation, so no typing state outlives the screen.
        HashMap<String, Boolean> map = mChatBotManager.deactivateTypingStatus(mConversation.typingMap);
        AstroDBOperations.updateConversationTypingStatus(getApplicationContext(),mConversation.id,map);
        super.onPause();
    }

    /**
     * EventBus stays registered from the first resume until destruction, so events that arrive
     * while paused still update the fields.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mEventBus != null) {
            mEventBus.unregister(this);
        }
    }

    /**
     * Turns each picker result into an outgoing message; every branch checks both the request code
     * and the result code, and only the edit-group branches react to a cancel.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A confirmed image preview becomes a MEDIA message with the returned URI as text and
        // media path; it goes straight to the sendMedia broadcast rather than through sendMessage,
        // so the edit text is not cleared.
        if (resultCode == RESULT_OK && requestCode == PREVIEW_IMAGE_REQUEST_CODE) {
            Bundle bundle = data.getExtras();
            String url = bundle.getString(ChatActivity.URI_EXTRA);
            Message message = createMessage(url,Message.Type.MEDIA.name(),url,0);

            try {
                Intent sendMediaIntent = new Intent("at.teltetia.android.service.sendMedia");
                sendMediaIntent.putExtra("at.teltetia.android.service.message.outgoing",message);
                sendBroadcast(sendMediaIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // The location screen returns a bundle holding the coordinates and the path of a map
        // preview image.
        if (resultCode == RESULT_OK && requestCode == USER_LOCATION_REQUEST_CODE) {
            Bundle bundle = (Bundle) data.getParcelableExtra(USER_LOCATION_EXTRA);
            LatLng coordinates = bundle.getParcelable("userPosition");
            String imagePathUri = bundle.getString("locationPreview");
            if (coordinates != null) {
                // Text has the form "LON: <longitude>-LAT: <latitude>", for example "LON: 1.5-LAT:
                // 2.5"; the preview image path goes in the media field.
                Message message = createMessage(String.format("LON: %s-LAT: %s",coordinates.longitude,coordinates.latitude),Message.Type.LOCATION.name(),imagePathUri,0);
                sendMessage(message);
            }
        }

        // The picked contact is parsed into a SharedContact and sent as its Gson JSON as a VCARD
        // message.
        if (resultCode == RESULT_OK && requestCode == PICK_CONTACT_REQUEST_CODE) {
            try {
                SharedContact contact = AstroQueries.parseContactData(this,data.getData());
                Message message = createMessage(new Gson().toJson(contact), Message.Type.VCARD.name(),null, 0);
                sendMessage(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // The picked audio is resolved to a file path, then checked for extension and size before
        // being sent with its duration.
        if (resultCode == RESULT_OK && requestCode == PICK_AUDIO_REQUEST_CODE) {
            try {
                Uri uri = data.getData();
                String src = FileUtils.getPath(this, uri);
                String ext = FilenameUtils.getExtension(src);
                // Extension match ignores case: "song.MP3" passes, while "clip.m4a" shows the
                // invalid-file toast with ".m4a".
                if (ext != null && ext.equalsIgnoreCase("mp3")) {
                    if (getFileSize(src) > MAX_ALLOWED_FILE_SIZE) {
                        Toast.makeText(this, getApplicationContext().getString(R.string.activity_chat_file_too_large), Toast.LENGTH_LONG).show();
                        return;
                    }
                    String filename = FilenameUtils.getName(src);
                    // Duration in milliseconds from the file's metadata, or 0 if it cannot be
                    // read.
                    int duration = getFileDuration(src);
                    Message message = createMessage(filename,Message.Type.AUDIO.name(),src,duration);
                    sendMessage(message);
                } else {
                    Toast.makeText(this, String.format(getApplicationContext().getString(R.string.activity_chat_not_valid_file), "." + ext), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Same flow as audio: resolve the path, accept only a pdf extension, reject files above
        // the size limit, then send the file name with the path as media.
        if (resultCode == RESULT_OK && requestCode == PICK_PDF_REQUEST_CODE) {
            try {
                Uri uri = data.getData();
                String path = FileUtils.getPath(this, uri);
                String ext = FilenameUtils.getExtension(path);
                if (ext != null && ext.equalsIgnoreCase("pdf")) {

                    if (getFileSize(path) > MAX_ALLOWED_FILE_SIZE) {
                        Toast.makeText(this, getApplicationContext().getString(R.string.activity_chat_file_too_large), Toast.LENGTH_LONG).show();
                        return;
                    }
                    String filename = FilenameUtils.getName(path);
                    Message message = createMessage(filename,Message.Type.PDF.name(),path,0);
                    sendMessage(message);
                } else {
                    Toast.makeText(this, String.format(getApplicationContext().getString(R.string.activity_chat_not_valid_file), "." + ext), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Leaving group editing without a result closes the chat as well.
        if (resultCode == RESULT_CANCELED && requestCode == EDIT_GROUP_REQUEST_CODE){
            finish();
        }

        // A successful edit returns the updated group in the intent, so the toolbar, spinner and
        // membership block are rebuilt from it.
        if (resultCode == RESULT_OK && requestCode == EDIT_GROUP_REQUEST_CODE){
            getContactAndConversationFromIntent(data);
            initActionBar();
            initSpinner();
            blockMessagingIfNeeded();
            mMessageEditText.clearFocus();
        }

        // A cancel from the media viewer is reported as denied media access.
        if (resultCode == RESULT_CANCELED && requestCode == VIEW_PAGER_REQUEST_CODE){
            Toast.makeText(this, getResources().getString(R.string.toast_denied_access_media_permision), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Stores the list scroll state and the last-seen text for onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save list state
        savedInstanceState.putParcelable(LIST_STATE_KEY, mListView.onSaveInstanceState());

        if (mLastSeenTimeStamp != null && !mLastSeenTimeStamp.isEmpty()) {
            savedInstanceState.putString(LAST_SEEN_KEY, mLastSeenTimeStamp);
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Captures the menu items and sets their visibility for the chat kind: single app user, bot,
     * other contact, or group.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_chat_menu, menu);
        mBlockItem = menu.findItem(R.id.action_block_contact_chat);
        mUnblockItem = menu.findItem(R.id.action_unblock_contact_chat);
        mAddContactOrViewInfoItem = menu.findItem(R.id.action_add_contact_or_view_info);
        mGroupInfo = menu.findItem(R.id.action_group_info);
        mAttachFileItem = menu.findItem(R.id.action_attach_file);
        mClearChat = menu.findItem(R.id.action_clear_chat);
        // Called here because blockMessagingIfNeeded sets mAttachFileItem, which exists only once
        // the menu is inflated.
        blockMessagingIfNeeded();
        if (mContact != null) {
            mGroupInfo.setVisible(false);

            // A contact with a lookup key is in the phone book, so the item shows contact info;
            // without one it offers to add the number.
            if (mContact.lookupKey != null && !mContact.lookupKey.isEmpty()) {
                mAddContactOrViewInfoItem.setIcon(R.drawable.ic_action_info_color);
                mAddContactOrViewInfoItem.setTitle(R.string.contact_info);
            } else {
                mAddContactOrViewInfoItem.setIcon(R.drawable.ic_user_add_color);
                mAddContactOrViewInfoItem.setTitle(R.string.menu_add_contact);
            }

            // App users may attach files and be blocked or unblocked; the block flag is read from
            // the database each time the menu is built.
            if (mContact.isAstroUser) {
                mAttachFileItem.setVisible(true);

                if (AstroQueries.isBlockedMsisdn(this, mContact.msisdn)) {
                    mBlockItem.setVisible(false);
                    mUnblockItem.setVisible(true);
                } else {
                    mBlockItem.setVisible(true);
                    mUnblockItem.setVisible(false);
                }

            } else if (mContact.isBot()) {
                mAddContactOrViewInfoItem.setVisible(false);
                mClearChat.setVisible(false);
                mBlockItem.setVisible(false);
                mUnblockItem.setVisible(false);
                mAttachFileItem.setVisible(false);

            } else {
                mAttachFileItem.setVisible(false);
                mBlockItem.setVisible(false);
                mUnblockItem.setVisible(false);
            }

        } else {

            //User is chat in group but not single conversation
            mGroupInfo.setVisible(true);
            mBlockItem.setVisible(false);
            mUnblockItem.setVisible(false);
            mAddContactOrViewInfoItem.setVisible(false);

        }
        return true;
    }

    /**
     * Handles toolbar actions; each case starts an activity, a dialog or a popup and then lets the
     * base class see the item too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:

                // Up navigation rebuilds the parent's back stack in a new task instead of just
                // finishing this screen.
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                upIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                TaskStackBuilder.create(this)
                        .addNextIntentWithParentStack(upIntent)
                        .startActivities();

                break;

                // User's contact information
            case R.id.action_add_contact_or_view_info:
                // Resolves the lookup key to a current contact URI and opens the system contact
                // viewer.
                if (mContact.lookupKey != null && !mContact.lookupKey.isEmpty()) {
                    Uri contactLookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, mContact.lookupKey);
                    Uri contactUri = ContactsContract.Contacts.lookupContact(getContentResolver(), contactLookupUri);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(contactUri);
                    startActivity(intent);
                } else {
                    // add contact
                    Intent addContactIntent = new Intent(Intent.ACTION_INSERT);
                    addContactIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE)
                            .putExtra(ContactsContract.Intents.Insert.PHONE, mContact.msisdn);
                    startActivity(addContactIntent);
                }
                break;
            case R.id.action_block_contact_chat:
                showDialog("BlockContactConfirmationDialog");
                break;
            case R.id.action_unblock_contact_chat:
                showDialog("UnblockContactConfirmationDialog");
                break;
            case R.id.action_clear_chat:
                showDialog("ClearChatDialog");
                break;
            case R.id.action_group_info:
                Intent intent = new Intent(this, EditGroupActivity.class);
                intent.putExtra("EditGroupActivity.groupExtra",mGroup);
                startActivityForResult(intent,EDIT_GROUP_REQUEST_CODE);
                break;
            case R.id.action_attach_file:
                View menuItemView = findViewById(R.id.action_attach_file); // SAME ID AS MENU ID
                Context wrapper = new ContextThemeWrapper(this, R.style.PopupMenuStyle);
                IconizedMenu popupMenu = new IconizedMenu(wrapper, menuItemView);
                popupMenu.getMenuInflater().inflate(R.menu.attach_file_menu, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(setOnIconizedMenuItemClickListener());
                popupMenu.show();
                break;
            // Appends the clipboard text, or the clip's URI when it has no text, after a space at
            // the end of the message.
            case R.id.action_paste:
                ClipData.Item pasteItem = mClipboardManager.getPrimaryClip().getItemAt(0);
                CharSequence pasteText = pasteItem.getText();
                String pasteData = pasteText != null ? pasteText.toString() : null;
                if (pasteData != null) {
                    mMessageEditText.setText(mMessageEditText.getText().toString() + " " + pasteData);
                } else {
                    Uri pasteUri = pasteItem.getUri();
                    if (pasteUri != null) {
                        String uriString = pasteUri.toString();
                        mMessageEditText.setText(mMessageEditText.getText().toString() + " " + uriString);
                    }
                }

                // Replaces the clip with an empty plain-text clip, moves the cursor to the end and
                // rebuilds the menu.
                ClipData cd = ClipData.newPlainText("", "");
                mClipboardManager.setPrimaryClip(cd);
                mMessageEditText.setSelection(mMessageEditText.getText().length());
                invalidateOptionsMenu();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the input to fit a bot step: username_edit disables typing and offers yes/no buttons,
     * birthday enables numeric date entry, and any other step enables plain text; the keyboard
     * switch runs after the given delay.
     */
    private void handleBotStateChanges(String state, String message, long delay) {
        switch (state) {

            // An empty message falls back to the user's last outgoing text, and a non-empty name
            // shows the confirm buttons with it.
            case "username_edit":
                manageEditTextContainer(false);
                String name = ensureNameNotEmpty(message);

                if (!name.isEmpty()) {
                    expandControlButtons(name);
                    isKeyboardNumeric = false;
                }
                break;

            // A non-empty message here is forwarded to the bot at once through the service.
            case "birthday":
                manageEditTextContainer(true);
                isKeyboardNumeric = true;

                if (!message.isEmpty()) {
                    requestHandlingService.createGetBotRequest(message);
                }

                break;

            default:
                manageEditTextContainer(true);
                isKeyboardNumeric = false;
                break;
        }
        switchKeyboard(isKeyboardNumeric, delay);
    }

    /**
     * Enabling turns only the text field back on; the send button is re-enabled later by the text
     * watcher once there is input.
     */
    private void manageEditTextContainer(boolean enabled) {
        if (enabled) {
            mMessageEditText.setEnabled(true);
        } else {
            mMessageEditText.setEnabled(false);
            mSendButton.setEnabled(false);
        }
    }

    /**
     * With no name given, takes the last message of the conversation history and uses its text if
     * the user sent it; the history must have at least one message.
     */
    private String ensureNameNotEmpty(String name) {
        if (name.isEmpty()) {
            ArrayList<Message> tempList = AstroQueries.queryChatHistory(this, mConversation.id);
            Message nameTemp = tempList.get(tempList.size() - 1);
            if (!nameTemp.incoming) {
                name = nameTemp.text;
            }
        }
        return name;
    }

    /**
     * Flips block and unblock visibility, which relies on exactly one of them being visible when
     * the menu was built.
     */
    private void toggleBlockUserMenuItems() {
        mBlockItem.setVisible(!mBlockItem.isVisible());
        mUnblockItem.setVisible(!mUnblockItem.isVisible());
    }

    private boolean msgTextEmpty() {
        return mMessageEditText.getText().toString().isEmpty();
    }

    /**
     * Groups always pass. For a single contact, a non-chat type with credits below smsCost fails;
     * otherwise 0 credits or a 0 cost fails. For example 5 credits and cost 3 for SMS passes,
     * while 5 credits and cost 0 fails. Callers also let chat messages through regardless.
     */
    private boolean userHasEnoughCredits() {
        boolean hasCredits = true;
        int userCredits = mPreferencesManager.getUserCredits();
        if (mGroup==null) {
            if (mSelectedMessageType != null && !mSelectedMessageType.equals(Message.Type.CHAT.name()) && userCredits < mContact.smsCost) {
                hasCredits = false;
            } else if (userCredits == 0 || mContact.smsCost == 0) {
                hasCredits = false;
            }
        }
        return hasCredits;
    }

    /**
     * Shows the dialog for a tag, filling in the arguments it needs; when a fragment with that tag
     * already exists, the removal is queued on the transaction and nothing new is shown.
     */
    private void showDialog(String tag) {
        DialogFragment dialogFragment = null;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment tempDialog = getSupportFragmentManager().findFragmentByTag(tag);
        if (tempDialog != null) {
            ft.remove(tempDialog);
            ft.addToBackStack(null);
        } else {
            switch (tag) {
                case "NotEnoughSMSCreditsDialogFragment":
                    dialogFragment = new NotEnoughSMSCreditsDialogFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("userCredits", mPreferencesManager.getUserCredits());
                    dialogFragment.setArguments(bundle);
                    break;

                case "InviteContactDialogFragment":
                    dialogFragment = new InviteContactDialogFragment();
                    break;

                case "messageTypeSelectDialog":
                    dialogFragment = new MessageTypeSelectDialogFragment();
                    break;

                case "BlockContactConfirmationDialog":
                    dialogFragment = new BlockContactConfirmationDialog();
                    bundle = new Bundle();
                    bundle.putString("user", mContact.name);
                    bundle.putString("numberType", "activity");
                    dialogFragment.setArguments(bundle);
                    break;

                case "ClearChatDialog":
                    dialogFragment = new ClearChatDialog();
                    bundle = new Bundle();
                    bundle.putString("ConversationIdExtra", mConversation.id);
                    dialogFragment.setArguments(bundle);
                    break;

                case "UnblockContactConfirmationDialog":
                    dialogFragment = new UnblockContactConfirmationDialog();
                    bundle = new Bundle();
                    bundle.putString("user", mContact.name);
                    bundle.putString("numberType", "activity");
                    dialogFragment.setArguments(bundle);
                    break;
            }
            if (dialogFragment != null) {
                dialogFragment.show(ft, tag);
            }

        }
    }

    /**
     * Returns RESULT_OK with the multilevel action so the calling MainActivity can act on it, then
     * closes the chat.
     */
    private void finishAndStartMultilevel() {
        Intent multilevelIntent = new Intent(this, MainActivity.class);
        multilevelIntent.setAction(MULTILEVEL_ACTION);
        setResult(RESULT_OK, multilevelIntent);
        finish();
    }

    /**
     * Opens the image preview for a result without finishing this screen; the result comes back
     * under PREVIEW_IMAGE_REQUEST_CODE as a media URI.
     */
    private void finishAndLaunchPreview(String intentAction) {
        Intent intent = new Intent(this, PreviewImageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("contactExtra", mContact);
        bundle.putParcelable("conversationExtra", mConversation);
        bundle.putString("msisdnExtra",mUserMsisdn);
        bundle.putString("mediaType",intentAction);
        intent.putExtras(bundle);
        startActivityForResult(intent, PREVIEW_IMAGE_REQUEST_CODE);
    }

    /**
     * The location screen's result is handled under USER_LOCATION_REQUEST_CODE.
     */
    private void finishAndLaunchLocationView() {
        Intent intent = new Intent(this, ShareUserLocationActivity.class);
        startActivityForResult(intent, USER_LOCATION_REQUEST_CODE);
    }

    /**
     * Bots have no SMS cost, so they never trigger the refresh; a refresh failure is printed and
     * ignored.
     */
    private void checkContactSMSCost(){
        if (mContact != null && !mContact.isBot()) {
            if (mContact.smsCost == 0) {
                try {
                    SyncAdapterUtils.triggeredRefresh();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stores one contact's typing state without redrawing; callers follow with
     * startTypingAnimation.
     */
    private void configureTypingMap(Contact contact, boolean isTyping) {
        mTypingMap.put(contact, isTyping);
        Log.d(TAG, "editing.. " + contact.name + "- " + String.valueOf(isTyping));
    }

    /**
     * Each helper asks for a permission set under its own request code; only the audio check
     * returns the result, because the record button must know at once whether it may start.
     */
    private void checkForCameraStoragePermission() {
        String[] permisions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        checkOrRequestPermissions(permisions, 45);
    }

    private void checkForLocationPermission() {
        String[] permisions = {Manifest.permission.ACCESS_COARSE_LOCATION};
        checkOrRequestPermissions(permisions, 55);
    }

    private boolean checkAudioStoragePermission() {
        String[] permisions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        return checkOrRequestPermissions(permisions, 25);
    }

    private void checkStoragePermission(String[] permissions){
        checkOrRequestPermissions(permissions, 65);
    }

    /**
     * Clears the input first, then routes by type: chat, location and vCard go to the sendMessage
     * broadcast limited to this package; voice and audio to sendVoice; PDF to sendPdf. The
     * returned id lets callers find the message later.
     */
    private String sendMessage(Message message) {
        updateUI();

        if (message.isChat() || message.isLocation() || message.isVCard()) {
            Intent intent = new Intent("at.teltetia.android.service.sendMessage");
            intent.setPackage(getPackageName());
            intent.putExtra("at.teltetia.android.service.message.outgoing",message);
            sendBroadcast(intent);

        } else if(message.isVoice() || message.isAudio()){
            Intent intent = new Intent("at.teltetia.android.service.sendVoice");
            intent.putExtra("at.teltetia.android.service.message.outgoing",message);
            sendBroadcast(intent);

        } else if (message.isPDF()){
            Intent intent = new Intent("at.teltetia.android.service.sendPdf");
            intent.putExtra("at.teltetia.android.service.message.outgoing",message);
            sendBroadcast(intent);

        }else if (!message.isInvitation()){
            saveConversationAndMessage(message);
            createMessagingRequest(message,"MessagingRequest");
        }

        return message.id;
    }

    /**
     * Inserts the conversation and the message only when they are not already stored, so a resend
     * of the same message id adds no duplicate row.
     */
    protected synchronized void saveConversationAndMessage(Message message) {
        if (!AstroQueries.queryConversationExists(getApplicationContext(), mConversation.id)) {
            AstroDBOperations.insertConversationToDB(getApplicationContext(),
                    mConversation.id, mConversation.conversationMembers.toString(), mContact.name);

        }

        if (!AstroQueries.queryMessageExists(getApplicationContext(), message.id)) {
            AstroDBOperations.insertAstroMessageToDB(getApplicationContext(), message, mConversation.id);
        }
    }

    /**
     * Builds a PENDING outgoing message with a fresh UUID as id and the current time; groups
     * address all participants, single chats address the contact's msisdn.
     */
    private Message createMessage(String text,String type,String media,int mediaDuration) {
        String uniqueKey = UUID.randomUUID().toString();
        Message message;

        // Group recipients are reset to the full participant list on every message, so a changed
        // group is addressed as it is now.
        if (isGroupChat) { //Check first for group constellation, contact is represent as null
             mGroup.mRecipientsMsisdnList = mGroup.mParticipantsMsisdnList; //set recipients same as to participants msisdns
            message = new Message(false, mUserMsisdn, mGroup, type, text, uniqueKey, mConversation.id,
                    DateTimeUtils.getJavaScriptFriendlyDateString(), Message.MessageState.PENDING.name(),null,null,media,mediaDuration);

        }else{
            ArrayList<String> temp = new ArrayList<>();
            temp.add(mContact.msisdn);
            message = new Message(false, mUserMsisdn, temp,type, text, uniqueKey, mConversation.id,
                    DateTimeUtils.getJavaScriptFriendlyDateString(), Message.MessageState.PENDING.name(),null,null,media,mediaDuration);
        }
        return message;
    }

    /**
     * In a group the user's own number must appear among the participants; if not, the input
     * container is hidden behind a block layout and attachments are hidden too. Errors are printed
     * and ignored.
     */
    private void blockMessagingIfNeeded(){
        try {
            if (isGroupChat) {

                FrameLayout layout = (FrameLayout) findViewById(R.id.msg_container_framelayout);
                FrameLayout blockLayout = (FrameLayout) findViewById(R.id.block_messaging_container_framelayout);
                boolean userExistInGroup = false;

                // Participant numbers are compared after removing every non-word character, so
                // "+12 34-56" matches a stored "123456".
                for (String string : mGroup.mParticipantsMsisdnList) {
                    String filtered = string.replaceAll("\\W", "");
                    if (mUserMsisdn.equals(filtered)) {
                        userExistInGroup = true;
                        break;
                    }
                }

                if (!userExistInGroup) {
                    mAttachFileItem.setVisible(false);
                    blockLayout.setVisibility(View.VISIBLE);
                    layout.setVisibility(View.GONE);
                } else {
                    mAttachFileItem.setVisible(true);
                    blockLayout.setVisibility(View.GONE);
                    layout.setVisibility(View.VISIBLE);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the text to send, or "" when the edit text is empty after trimming its end; the text
     * is read as HTML and non-breaking spaces become spaces.
     */
    private String getMessageTextWithoutWhiteSpace(String text){
        String strippedText = "";
        String trimEndText = AstroTextUtils.trimEnd(mMessageEditText.getText().toString());
        if(!trimEndText.isEmpty()){
        String plain = android.text.Html.fromHtml(text).toString();
        String whiteSpaceStrippedString = plain.replace('\u00A0', ' ');

        // Leading newlines are dropped by finding the first other character; text of only newlines
        // leaves the result empty.
        if (whiteSpaceStrippedString.startsWith("\n")) {
            int iter = 0;
            int index = -1;
            while (iter < whiteSpaceStrippedString.length()) {
                if (whiteSpaceStrippedString.charAt(iter) != '\n') {
                    index = iter;
                    break;
                }
                iter++;
            }

            if (index >= 0) {
                strippedText = whiteSpaceStrippedString.substring(index, whiteSpaceStrippedString.length());
            }

        } else {
            // Otherwise each pair of newlines becomes one, in a single pass: "a\n\n\nb" becomes
            // "a\n\nb".
            String texttemp = whiteSpaceStrippedString;
            texttemp = texttemp.replace("\n\n","\n");
            strippedText = texttemp;
        }
        }
        return strippedText;
    }


    /**
     * Loads the icon and text arrays for the spinners and the hint arrays; each TypedArray is
     * indexed by the same positions as its text array.
     */
    private void initResourceArrays(){
        mSpinnerImages = getResources().obtainTypedArray(R.array.spinner_icons);
        mAttachedSpinnerImages = getResources().obtainTypedArray(R.array.chat_image_icons);
        mSpinnerGroupImages = getResources().obtainTypedArray(R.array.spinner_icons_group);
        mSpinnerImagesNoChatOption = getResources().obtainTypedArray(R.array.spinner_icons_no_chat_option);

        mSpinnerTexts = getResources().getStringArray(R.array.spinner_texts);
        mSpinnerGroupTexts =  getResources().getStringArray(R.array.spinner_group_texts);
        mAttachedSpinnerTexts = getResources().getStringArray(R.array.chat_image_text);
        mSpinnerTextsNoChatOption = getResources().getStringArray(R.array.spinner_texts_no_chat_option);

        mEditTextHints = getResources().getStringArray(R.array.chat_editText_hints);
        mEditTextHintsNoChatOption = getResources().getStringArray(R.array.chat_editText_hints_no_chat_options);
    }

    /**
     * Fills the toolbar for a single contact: title, then photo, initials or a placeholder avatar,
     * with a fixed avatar for the bot.
     */
    private void setupContactAvatarActionBar(){
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);

        if(mContact != null) {
            // A name that is just a phone number is shown as the internationally formatted msisdn
            // instead.
            String name = AstroChatUtils.isUserNamePhoneNumber(mContact.name) ?
                    AstroChatUtils.getInternationalFormattedNumber(mContact.msisdn) : mContact.name;
            mTitleTextView.setText(name);
        }

        if (mContact != null&&mContact.photoUri != null && !mContact.photoUri.isEmpty()) {
            mAvatarImageView.setVisibility(View.VISIBLE);
            int photoIndex = mContact.photoUri.lastIndexOf("/photo");
            String fixedPhotoUri = photoIndex != -1 ? mContact.photoUri.substring(0, photoIndex) : mContact.photoUri;
            ImageLoader.getInstance().displayImage(fixedPhotoUri, mAvatarImageView, displayOptions, new SimpleImageLoadingListener());
        } else {

            // Without a photo, the contact's initials are shown; if there are none, a generic
            // picture is shown over the circle.
            String contactCode = "";
            if (mContact != null&&mContact.name != null && !mContact.name.isEmpty()) {
                contactCode = AvatarIconUtils.getContactInitials(mContact.name);
            }

            if (!contactCode.isEmpty()) {
                mAvatarTextView.setText(contactCode);
                mAvatarImageViewNoName.setVisibility(View.INVISIBLE);
            } else {
                mAvatarTextView.setText("");
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_picture_holo_light);
                mAvatarImageViewNoName.setImageBitmap(bitmap);
                mAvatarImageViewNoName.setVisibility(View.VISIBLE);
            }


            // The circle is tinted with a color derived from the contact id, so one contact keeps
            // one color.
            Drawable d = ContextCompat.getDrawable(this,R.drawable.circle_avatar_default_action_bar);
            int contactColor = AvatarIconUtils.getColorForId(mContact.id);
            d.setColorFilter(contactColor, PorterDuff.Mode.MULTIPLY);
            mAvatarTextView.setBackground(d);
            mAvatarTextView.setVisibility(View.VISIBLE);
            mAvatarImageView.setVisibility(View.INVISIBLE);

            // The bot overrides all of the above with its own avatar image.
            if (mContact.isBot()) {
                mAvatarTextView.setVisibility(View.GONE);
                mAvatarImageViewNoName.setVisibility(View.GONE);
                mAvatarImageView.setVisibility(View.VISIBLE);
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_astrobot_avatar);
                mAvatarImageView.setImageBitmap(bitmap);
            }
        }

        // addView throws if the custom view already has a parent, which happens when the toolbar
        // is rebuilt; that case is printed and ignored.
        try {
            toolbar.addView(mCustomView);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Shows the group name and participants' names, and loads the group placeholder image through
     * ImageLoader.
     */
    private void setupGroupAvatarActionBar(Group recieved){
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);

        String stringParticipantsNames = AstroChatUtils.getStringFromArrayList(
                AstroQueries.gerParticipantGroupNamesByNumbers(this ,recieved.mParticipantsMsisdnList));
        mTitleTextView.setText(mGroup.mGroupName);
        mSubTitleTextView.setText(stringParticipantsNames);
        Uri imgUri= Uri.parse("drawable://"+ R.drawable.img_placeholder_group);


        // ImageLoader is initialised here, before it displays the drawable URI.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(ChatActivity.this).build();
        ImageLoader.getInstance().init(config);

        ImageLoader.getInstance().displayImage(imgUri.toString(), mAvatarImageView, displayOptions, new SimpleImageLoadingListener());

        // Called again when the group is updated; the view is already on the toolbar then.
        if (mCustomView.getParent() == null) toolbar.addView(mCustomView);
    }

    private void initUserInfo() {
        mUserMsisdn = mPreferencesManager.getUserMsisdn();
    }

    /**
     * Hides the keyboard using the edit text's window token; used on frame taps, list taps and
     * before sending.
     */
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mMessageEditText.getWindowToken(), 0);
    }

    /**
     * A contact extra means a single chat; otherwise the conversation names a group that is loaded
     * from the database. Any failure closes the activity.
     */
    private void getContactAndConversationFromIntent(Intent intent) {

        try {
            if (intent.hasExtra(CONTACT_EXTRA)) {
                mContact = intent.getParcelableExtra(CONTACT_EXTRA);
                mConversation = getConversationFromIntent(intent,false);
                isGroupChat = false;

            } else {
                mConversation = getConversationFromIntent(intent,true);
                mGroup = AstroQueries.queryGroupById(this,mConversation.id);
                mGroup.mGroupEventPair = Pair.create(Group.GroupEventType.NORMAL.name(),mGroup.mGroupName);
                isGroupChat = true;

            }

            // Opened from a notification: the notification with the fixed id used here is
            // cancelled.
            if(intent.hasExtra("notificationId")){
                NotificationManager manager = (android.app.NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(100);
            }
        }catch (Exception e){
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Takes the conversation from the intent if present, else looks it up by group id or msisdn,
     * and creates a new one if the lookup finds none.
     */
    private Conversation getConversationFromIntent(Intent intent,boolean isGroupConversation){
        Conversation fromIntent = null;
        if (intent.hasExtra(CONVERSATION_EXTRA) && intent.getParcelableExtra(CONVERSATION_EXTRA) != null) {
            fromIntent = intent.getParcelableExtra(CONVERSATION_EXTRA);

        } else {

            if (isGroupConversation){
                fromIntent = AstroQueries.queryConversationByGroupId(this,mGroup.mId);
            }else {
                fromIntent = AstroQueries.queryConversationByMsisdn(this, mContact.msisdn);
            }

            if (fromIntent == null) {

                if (isGroupConversation){
                    fromIntent = ModelsUtils.createConversation(mGroup);
                }else {
                    fromIntent = ModelsUtils.createConversation(mContact.msisdn, mContact.name);
                }
            }
        }
        return fromIntent;
    }

    /**
     * Handles a view intent whose data is a phone-book data row: its DATA1 column is read as the
     * number and validated, and the number finds the stored conversation and contact.
     */
    private void getContactAndConversationFromPhoneBook(Intent intent) {

        if (intent.getAction().equals(Intent.ACTION_VIEW)) {
            Cursor cursor = getContentResolver().query(getIntent().getData(),
                    null, null, null, null);
            String number;

            if (cursor != null && cursor.moveToNext()) {
                String tempNumber = cursor.getString((cursor.getColumnIndex("DATA1")));
                number = AstroChatUtils.validatePhoneNumber(getApplicationContext(), tempNumber);
                cursor.close();
            } else {
                if (cursor != null) cursor.close();
                number = "";
            }

            if (number != null) {
                mConversation = AstroQueries.queryConversationByMsisdn(getApplicationContext(), number);
                mContact = AstroQueries.queryContactWithPhoneNumber(getApplicationContext(), number);
            }

            // No stored conversation yet: a new one is built from the contact's msisdn and name.
            if (mConversation == null) {
                mConversation = ModelsUtils.createConversation(mContact.msisdn, mContact.name);
            }
        }
    }

    /**
     * Applies the remembered spinner row to both the spinner and the adapter's highlight.
     */
    private void updateSpinnerSelection() {
        mMessageTypeSpinner.setSelection(mSelectedSpinnerPosition);
        if (mSpinnerAdapter != null) {
            mSpinnerAdapter.setSelectedTypePosition(mSelectedSpinnerPosition);
        }
    }

    /**
     * Sends a pending invitation once the service is available, unless credits are below the
     * contact's SMS cost; the pending flag is cleared only after sending.
     */
    private void sendInvitationIfPending() {
        if (mPreferencesManager.isContactInvitationPending()) {
            int userCredits = mPreferencesManager.getUserCredits();
            if (userCredits< mContact.smsCost){
                Toast.makeText(this, getResources().getString(R.string.dialog_no_credits), Toast.LENGTH_LONG).show();

            }else {
                Message message = createMessage(getResources().getString(R.string.invitation_message),Message.Type.INVITATION.name(),null,0);
                createMessagingRequest(message,"InvitationRequest");
                saveConversationAndMessage(message);
                mPreferencesManager.setContactInvitationPending(false);
            }
        }
    }

    /**
     * An empty default hint stays empty; any other hint is replaced by the date format in numeric
     * mode or the standard type-a-message hint.
     */
    private String formatHintString(String defaultHint) {
        if (defaultHint.isEmpty()) return "";
        return  isKeyboardNumeric ? AstroChatUtils.checkLocaleDateForm(this, mPreferencesManager.getLocaleDateFormat()) : getResources().getString(R.string.activity_chat_type_message_hint);
    }

    /**
     * Image options are rebuilt each time, then the toolbar is filled for the contact or the
     * group.
     */
    private void initActionBar() {
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_contact_picture_holo_light)
                .cacheInMemory(true)
                .build();

        try {
            assert getSupportActionBar() != null;
            if (mContact != null) {
                setupContactAvatarActionBar();

            } else if(mGroup != null){
                setupGroupAvatarActionBar(mGroup);

            }else{
                // Neither a contact nor a group could be resolved, so the screen closes.
                finish();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Bots get no spinner, attach or microphone controls and no adapter; contacts get the full or
     * no-chat option set, and groups the group set.
     */
    private void initSpinner() {

        if (mContact != null) {
            if (mContact.isBot()) {
                mAttachedSpinnerLinear.setVisibility(View.GONE);
                mMicrophoneButton.setVisibility(View.GONE);
                mMessageTypeSpinner.setVisibility(View.GONE);
                mDropDownImageView.setVisibility(View.GONE);
            } else {
                mSpinnerAdapter = new SpinnerAdapter(this , mContact.isAstroUser ? mSpinnerImages : mSpinnerImagesNoChatOption , mContact.isAstroUser ? mSpinnerTexts : mSpinnerTextsNoChatOption);
            }

        } else if (mConversation != null && mConversation.groupId != null && !mConversation.groupId.isEmpty()){
            mSpinnerAdapter = new SpinnerAdapter(this ,  mSpinnerGroupImages , mSpinnerGroupTexts);
        }

        mMessageTypeSpinner.setAdapter(mSpinnerAdapter);
        mMessageTypeSpinner.setOnItemSelectedListener(setupSpinnerItemSelectedListener());

        // Every device except a model named NEXUS from a maker other than Samsung or Sony gets a
        // drop-down offset of 0.
        if (Build.MANUFACTURER.equalsIgnoreCase("SAMSUNG") ||
                Build.MANUFACTURER.equalsIgnoreCase("SONY") ||
                !Build.MODEL.equalsIgnoreCase("NEXUS")) {
            mMessageTypeSpinner.setDropDownVerticalOffset(0);
        }

        // If the spinner is wider than the SMS icon's height, it is narrowed to the icon's width.
        Drawable d = ContextCompat.getDrawable(this, R.drawable.ic_messagetype_sms);
        int texturedDrawable = mMessageTypeSpinner.getLayoutParams().width;
        if (d != null && texturedDrawable > d.getIntrinsicHeight()) {
            ViewGroup.LayoutParams params = mMessageTypeSpinner.getLayoutParams();
            params.width = d.getIntrinsicWidth();
            mMessageTypeSpinner.setLayoutParams(params);
        }

        mDropDownImageView.setOnClickListener(view -> mMessageTypeSpinner.performClick());
    }

    /**
     * Sets up the message list with multi-select action mode and seeds the paging counters before
     * the loader first runs.
     */
    private void initChatArrayAdapterAndListView() {
        mChatAdapter = new ChatAdapter(this);
        mListView.setDivider(null);
        mListView.setAdapter(mChatAdapter);
        mListView.setOnItemClickListener(setupListOnItemClickListener());
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        mListView.setMultiChoiceModeListener(setupMultiChoiceModeListener());


        // The helper returns {offset, total}: the offset seeds the loader window, the total seeds
        // both counters.
        int[] countersArray = getAllMessagesCountAndNewTempOffsetRow();
        messagesCounter = countersArray[1];
        tempOffsetRow = countersArray[0];
        mAllMessagesCount = countersArray[1];
    }

    /**
     * Groups and app users start with microphone and attach showing; the bot gets a disabled send
     * button; other contacts only a send button.
     */
    private void initSendMicButton() {
        mAttachedSpinnerLinear.setOnClickListener(setupCameraOnClickListener());
        mSendButton.setOnClickListener(setupSendMessageOnClickListener());
        mMicrophoneButton.setOnTouchListener(setupRecordVoiceMessageTouchListenr());

            if (mGroup != null) {

                mSendButton.setVisibility(View.GONE);
                mMicrophoneButton.setVisibility(View.VISIBLE);
                mAttachedSpinnerLinear.setVisibility(View.VISIBLE);

            } else if (mContact != null && mContact.isAstroUser) {

                mSendButton.setVisibility(View.GONE);
                mMicrophoneButton.setVisibility(View.VISIBLE);
                mAttachedSpinnerLinear.setVisibility(View.VISIBLE);

            } else if (mContact != null && mContact.isBot()) {

                mSelectedMessageType = Message.Type.CHAT.name();

                mSendButton.setVisibility(View.VISIBLE);
                mSendButton.setEnabled(false);
                mMicrophoneButton.setVisibility(View.GONE);
                mAttachedSpinnerLinear.setVisibility(View.GONE);

            } else {

                mSendButton.setVisibility(View.VISIBLE);
                mMicrophoneButton.setVisibility(View.GONE);
                mAttachedSpinnerLinear.setVisibility(View.GONE);
            }
        }

    /**
     * Finds the recording overlay views; the slide-to-cancel text is prefixed with a character
     * built from an HTML entity.
     */
    private void initRecordingVoiceLayout() {
        mVoiceLayout = (RelativeLayout) findViewById(R.id.voice_relativelayout);
        mVoiceTimerChrono = (Chronometer) findViewById(R.id.msg_recording_chrono);
        mSlideCancelTextView = (TextView) findViewById(R.id.msg_recording_slide_cancel);
        mRecordImgView = (ImageView) findViewById(R.id.msg_recording_img);
        mSlideCancelTextView.setText(Html.fromHtml("&#x3008") + " "+getResources().getString(R.string.activity_chat_slide_to_cancel));

    }

    /**
     * Enables the input, applies the current keyboard mode and attaches the watcher, the done
     * action and a touch gate.
     */
    private void initMessageEditText() {

        mMessageEditText.setEnabled(true);
        switchKeyboard(isKeyboardNumeric, 0);
        mMessageEditText.addTextChangedListener(this);
        mMessageEditText.setOnEditorActionListener(setupOnEditorActionListener());
        // On touch release the gate checks in order: invitation type opens the invite dialog, an
        // unregistered user goes to registration, and a non-chat type without enough credits opens
        // the credits dialog; each consumes the touch so typing does not start.
        mMessageEditText.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    if (mSelectedMessageType != null && mMessageEditText != null) {
                        if (mSelectedMessageType.equalsIgnoreCase(Message.Type.INVITATION.name())) {
                            showDialog("InviteContactDialogFragment");
                            return true;
                        } else if (!mPreferencesManager.isUserRegistered()) {
                            startActivity(new Intent(this, RegistrationActivity.class));
                            return true;
                        } else if (!userHasEnoughCredits() && !mSelectedMessageType.equalsIgnoreCase(Message.Type.CHAT.name())) {
                            showDialog("NotEnoughSMSCreditsDialogFragment");
                            return true;
                        }
                    } else {
                        return false;
                    }
            }
            // Reached when the touch passes the gate: the cursor is shown and the hint cleared.
            mMessageEditText.setCursorVisible(true);
            if (mMessageEditText.isCursorVisible()) {
                mMessageEditText.setHint("");
            }
            return false;

        });
    }


    /**
     * A single chat tracks only its contact; a group tracks every participant except the user,
     * looked up by normalized number, with a placeholder contact named by its number when none is
     * stored.
     */
    private void initTypingMap(){
        if (mGroup==null) {
            mTypingMap.put(mContact,false);
            Log.d(TAG,mContact.name+ "- false");

        }else{

            for (String number : mGroup.getmParticipantsMsisdnList()){
                if (!number.equalsIgnoreCase(mPreferencesManager.getUserMsisdn())) {
                    number = number.replaceAll("\\W", "");
                    Contact contact = AstroQueries.queryContactWithPhoneNumber(this, number);
                    if (contact==null){
                        contact = new Contact();
                        contact.msisdn = number;
                        contact.contactNumber = number;
                        contact.name = number;
                        contact.numberType = getResources().getString(R.string.phonenumber_type_mobile);
                    }
                    Log.d(TAG, contact.name + "-" + String.valueOf(false));
                    mTypingMap.put(contact, false);
                }
            }
        }
    }

    /**
     * Shows yes/no buttons for the proposed name: yes sends "yes" and the name to the bot, no
     * sends "no", posts the decline message and resets the bot step to username_create.
     */
    private void expandControlButtons(String newUsername) {
        mActionContainer.setVisibility(View.VISIBLE);

        mPositiveBtn.setOnClickListener(v -> {
            collapseControlButtons();
            createBotMessage("yes", false);
            requestHandlingService.createGetBotRequest(newUsername);
        });

        mNegativeBtn.setOnClickListener(v -> {
            collapseControlButtons();
            createBotMessage("no", false);
            mChatBotManager.usernameDeclinedMessage();
            mChatBotManager.updateStateInPreferences("username_create", "");
        });
    }

    /**
     * Hides the buttons and drops their listeners so stale lambdas holding an old name cannot
     * fire.
     */
    private void collapseControlButtons() {
        mActionContainer.setVisibility(View.GONE);
        mPositiveBtn.setOnClickListener(null);
        mNegativeBtn.setOnClickListener(null);
    }

    /**
     * Counts all messages of the conversation and returns {total minus page size, total}.
     */
    private int[] getAllMessagesCountAndNewTempOffsetRow() {
        Uri uriMessages = AstroChatContentProvider.CONTENT_URI_MESSAGES;
        String args[] = {mConversation.id};
        String selection = "conversationId=?";
        Cursor cursorMsg = getContentResolver().query(uriMessages, AstroChatContentProvider.MESSAGES_PROJECTION,
                selection,args,null);
        int msgCount = 0;
        int offsetRow;
        if (cursorMsg != null) {
            msgCount = cursorMsg.getCount();
            cursorMsg.close();
        }
        // With 35 messages and a page of 20 the offset is 15, so rows 15 to 34 load; with 8
        // messages it is -12.
        offsetRow = msgCount - tempLimitationRow;

        return new int[]{offsetRow, msgCount};
    }

    /**
     * Clears the input after a send; the text watcher then swaps the send button back to the
     * microphone.
     */
    private void updateUI() {
        mMessageEditText.setText("");
        mMessageEditText.setCursorVisible(true);
    }

    /**
     * Returns the on-screen row for a visible position, or a newly built one from the adapter for
     * an off-screen position, so its tag can always be read.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * Disables the input and shows the not-connected hint until the connection returns.
     */
    private void freezeChatFeatures() {
        mMessageEditText.setEnabled(false);
        mMessageEditText.setHint(getResources().getString(R.string.you_are_not_connected));
    }

    /**
     * Finds the contact whose msisdn matches the event, ignoring case, updates its flag and
     * redraws; an unknown msisdn changes nothing but still redraws.
     */
    private void refreshTypingMap(final Pair<String,Boolean> event){
        if (event != null) {
            final String msisdn = event.first;
            final boolean status = event.second;
            Log.d(TAG,"### start refreshing map ###");
            for (Map.Entry<Contact, Boolean> entry : mTypingMap.entrySet()) {
                Contact contact = entry.getKey();
                if (msisdn.equalsIgnoreCase(contact.msisdn)) {
                    configureTypingMap(contact, status);
                    break;
                }
            }
             startTypingAnimation();
        }
    }

    /**
     * Joins the names of typing contacts with " & " in the map's iteration order; with A and B
     * typing the banner reads "A & B" plus the plural typing text.
     */
    private void startTypingAnimation(){
        int counter = 0;
        StringBuilder names = new StringBuilder();
        Log.d(TAG,"### start typing ###");
        for (Map.Entry<Contact, Boolean> entry : mTypingMap.entrySet()) {
            Log.d(TAG,"counter: " + String.valueOf(counter));
            boolean status = entry.getValue();
            if (status) {
                counter++;
                Contact contact = entry.getKey();
                if (counter!=1 && counter!=mTypingMap.size()+1 ){
                    names.append(" & ");
                }
                names.append(contact.name);
                Log.d(TAG, "contact: " + contact.name);
                Log.d(TAG, "text: " + names.toString());

            }
        }

        // No one typing slides the banner out instead.
        if ( names.toString().isEmpty() ){
            stopTypingAnimation();

        }else{
            // One name takes the singular typing text, more names the plural one.
            switch(counter) {
                case 0 :
                    break;
                case 1 :
                    names.append(" ");
                    names.append(getResources().getString(R.string.conversation_contact_typing));
                    break;
                default :
                    names.append(" ");
                    names.append(getResources().getString(R.string.conversation_contacts_typing));
            }

            Log.d(TAG,"final text is: " + names.toString());
            final String text = names.toString();
            final Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.anim_slide_up);
            // Posted to the main looper because typing events can arrive off the UI thread.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                mTypingRelative.setVisibility(View.VISIBLE);
                mTypingRelative.startAnimation(slideUp);
                mTypingUsers.setText(text);
            }, 0);
        }

    }

    /**
     * Slides the banner down and hides it only when the animation ends, so it stays visible while
     * animating.
     */
    private void stopTypingAnimation(){
        final Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.anim_slide_down);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            mTypingRelative.startAnimation(slideDown);
            slideDown.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    mTypingRelative.setVisibility(View.GONE);
                }
            });

        }, 0);
    }

    /**
     * Stores the user's bot message locally under the bot conversation id with a fixed recipient;
     * only when createNew is true is it also sent to the bot service.
     */
    private void createBotMessage(String message, boolean createNew) {
        Log.d(TAG, "...creating BOT message...");
        String botDeviceId = UUID.randomUUID().toString();
        ArrayList<String> recipients = new ArrayList<>();
        recipients.add(String.valueOf(43753));
        // The bot conversation id is "bot_" followed by this device's id.
        String botConversationId = "bot_" + mPreferencesManager.getUserDeviceId();

        Message chatMessage = new Message(false, mUserMsisdn, recipients, Message.Type.CHAT.name(), message, botDeviceId, botConversationId, DateTimeUtils.getJavaScriptFriendlyDateString(), Message.MessageState.PENDING.name(),null,null,null,0);
        AstroDBOperations.insertAstroMessageToDB(ChatActivity.this, chatMessage, botConversationId);

        android.support.v4.util.Pair<String, Boolean> premise = mChatBotManager.getBotLastState();
        String prev = premise.first;
        // When the bot's last step was birthday, the text is converted from the locale date format
        // before being sent.
        if (prev.equalsIgnoreCase("birthday")) {
            message = AstroChatUtils.refactorBirthdateFormat(mPreferencesManager.getLocaleDateFormat(), message);
        }

        if (createNew) {
            requestHandlingService.createGetBotRequest(message);

        }

    }

    /**
     * Until the bot knows a username, the raw input is filtered to a given name.
     */
    private String checkGivenName(String sourceName) {
        if (mChatBotManager.getBotClientUsername().isEmpty()) {
            sourceName = AstroChatUtils.filterGivenName(this, sourceName);
        }
        return sourceName;
    }

    /**
     * Records the mode at once but applies the views after the delay, so a bot reply can show
     * before the keyboard changes; numeric mode also hides voice and attach controls.
     */
    private void switchKeyboard(final boolean keyboardNumericType, long delay) {
        isKeyboardNumeric = keyboardNumericType;
        Log.d(TAG, "numeric: " + String.valueOf(keyboardNumericType) + ", delay: " + String.valueOf(delay));
        mHandler.postDelayed(() -> {
            if (keyboardNumericType) {
                mVoiceLayout.setVisibility(View.GONE);
                mMicrophoneButton.setVisibility(View.GONE);
                mAttachedSpinnerLinear.setVisibility(View.GONE);
                mMessageEditText.setEnabled(true);
                mMessageEditText.setInputType(InputType.TYPE_CLASS_PHONE);
                String hint = AstroChatUtils.checkLocaleDateForm(this, mPreferencesManager.getLocaleDateFormat());
                mMessageEditText.setHint(hint);

            } else {
                mMessageEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                mMessageEditText.setHint(getResources().getString(R.string.activity_chat_type_message_hint));
            }

        }, delay);
    }


    /**
     * Formats date entry as it is typed, with "-" separators after the day and month parts, and
     * returns true only when a full, valid date is present. The count argument is the number of
     * replaced characters.
     */
    private boolean numericMsgConstructed(CharSequence s, int count) {

        String user_input = s.toString();
        String date_with_separator;
        switch (user_input.length()) {
            // At 2 or 5 characters, adding a character (count 0) appends "-", so typing "12"
            // becomes "12-"; deleting (count 1) removes one more character, so "12" left after
            // deleting the dash becomes "1".
            case 2: {

                if (!(count == 1) && !(count == 3)) {
                    date_with_separator = user_input + "-";
                } else {
                    String divider_removed_forNumber = user_input.substring(0, user_input.length() - 1);
                    date_with_separator = divider_removed_forNumber;
                }

                user_input = date_with_separator;
            }
            break;

            case 5: {

                if (!(count == 1) && !(count == 3)) {
                    date_with_separator = user_input + "-";
                } else {
                    String divider_removed_forNumber = user_input.substring(0, user_input.length() - 1);
                    date_with_separator = divider_removed_forNumber;
                }

                user_input = date_with_separator;
            }

            break;

            // At 10 characters the text is split at its dashes; "12-05-1990" gives parts 12, 05
            // and 1990, read as month-day when the locale format starts with "M" and as day-month
            // otherwise.
            case 10: {

                String currentLocaleFormat = AstroChatUtils.checkLocaleDateForm(this, mPreferencesManager.getLocaleDateFormat());

                try {

                    String first_part = user_input.substring(0, user_input.lastIndexOf("-"));
                    String sec_part = user_input.substring(user_input.lastIndexOf("-") + 1, user_input.length());
                    String[] datum_array = first_part.split("-");
                    String month, day, year;

                    if (currentLocaleFormat.startsWith("M")) {
                        month = datum_array[0];
                        day = datum_array[1];

                    } else {
                        day = datum_array[0];
                        month = datum_array[1];

                    }

                    year = sec_part;
                    user_input = "";

                    // Accepts day up to 31, month up to 12 and a year DateTimeUtils accepts,
                    // returning before the text is rewritten; otherwise the hint shows the format,
                    // a toast appears and the field is emptied below.
                    if (AstroChatUtils.isNumericSpace(day) && Integer.parseInt(day) <= 31 && AstroChatUtils.isNumericSpace(month) && Integer.parseInt(month) <= 12 && AstroChatUtils.isNumericSpace(year) && DateTimeUtils.yearIsValid(Integer.parseInt(year))) {
                        mMessageEditText.setHint("enter your text");
                        return true;
                    } else {
                        mMessageEditText.setHint(currentLocaleFormat);
                        Toast.makeText(ChatActivity.this, getResources().getString(R.string.toast_invalid_date_format), Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e) {
                    mMessageEditText.setHint(currentLocaleFormat);
                    Toast.makeText(ChatActivity.this, getResources().getString(R.string.toast_invalid_date_format), Toast.LENGTH_LONG).show();
                }
            }
            break;

            default:
                break;

        }

        // Rewrites the field with the formatted text; the flag stops the resulting text changes
        // from re-entering this method.
        ignoreNumericWatcher = true;
        mMessageEditText.setText("");
        mMessageEditText.append(user_input);
        ignoreNumericWatcher = false;
        return false;
    }

    /**
     * On the keyboard's done action, sends non-empty text by clicking the send button; in numeric
     * mode fewer than 10 characters is an incomplete date and only shows a toast.
     */
    private void handleEditorState() {
        boolean readyToSend;
        String currentMsg = mMessageEditText.getText().toString().trim();
        if (!currentMsg.isEmpty()) {
            if (isKeyboardNumeric && currentMsg.length() < 10) {
                readyToSend = false;
                Toast.makeText(ChatActivity.this, "Something is missing in your date", Toast.LENGTH_LONG).show();

            } else {
                readyToSend = true;
            }

            if (readyToSend) {
                hideSoftKeyboard();
                mSendButton.callOnClick();
            }
        }
    }

    /**
     * Shows a small popup above the input container near the bottom right and dismisses it after 2
     * seconds; a popup already showing is left alone.
     */
    public void showPopupWindow() {

        if (mPopupWindow == null || !mPopupWindow.isShowing()) {

            View layout = ((LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_chat_popup, null, false);
            FrameLayout container_frame = (FrameLayout) findViewById(R.id.msg_container_framelayout);
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;
            int container_height = container_frame.getHeight();
            int popup_width = 400;
            int popup_height = 120;
            try {

                mPopupWindow = new PopupWindow(layout, popup_width, popup_height, true);
                mPopupWindow.setTouchable(true);
                mPopupWindow.setFocusable(true);
                mPopupWindow.setOutsideTouchable(true);
                mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_rect_shape));
                mPopupWindow.setAnimationStyle(R.anim.abc_fade_in);

                int reducer = 0;

                // On a 1080 by 1920 screen with a 150 pixel container this places the 400 by 120
                // popup at x = 1080 - 400 - 30 = 650, y = 1920 - 150 - 120 - 20 = 1630.
                int locationX = width - popup_width - 30;
                int locationY = (height - reducer) - container_height - popup_height - 20;

                mPopupWindow.showAtLocation(layout, 0, locationX, locationY);

                new Handler().postDelayed(() -> {
                    if (mPopupWindow != null && mPopupWindow.isShowing()) {
                        mPopupWindow.dismiss();
                    }
                }, 2000);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts a new recording into a fresh file unless one is running; any failure clears the path
     * and leaves isRecording false, so stopRecording will send nothing.
     */
    public void startRecording() {
        if (!isRecording) {
            mOutputFile = getFilename();
            // MediaRecorder needs source, format, encoder and output file set in this order before
            // prepare and start.
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mMediaRecorder.setOutputFile(mOutputFile);
            try {
                if (mMediaRecorder != null) {
                    mMediaRecorder.prepare();
                    mMediaRecorder.start();
                    isRecording = true;
                } else {
                    mOutputFile = "";
                    showPopupWindow();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
                mOutputFile = "";
                isRecording = false;
            } catch (NullPointerException | IOException e) {
                e.printStackTrace();
                mOutputFile = "";
                isRecording = false;
            }
        }
    }

    /**
     * Fades the floating record button in and hides the static microphone image while the button
     * is pressed.
     */
    private void startAnimation() {
        Animation myFadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_voice_record_start);
        mFloatingRecordImg.setVisibility(View.VISIBLE);
        mFloatingRecordImg.startAnimation(myFadeInAnimation);
        mRecordImgView.setVisibility(View.INVISIBLE);
    }

    private void deleteAudioFile() {
        File file = new File(mOutputFile);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Fades the floating button out and, when the fade ends, hides the voice overlay, restores the
     * text input and resets the chronometer; skipped once the audio is marked to drop or the fade
     * already ran.
     */
    private void endAnimation() {
        if (!shoulDropAudio && !recBtnAnimatedOnce) {
            Animation myFadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_voice_record_end);
            mFloatingRecordImg.startAnimation(myFadeOutAnimation);
            myFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFloatingRecordImg.setVisibility(View.GONE);
                    mVoiceLayout.setVisibility(View.GONE);
                    mBasicMsgLayout.setVisibility(View.VISIBLE);
                    mVoiceTimerChrono.setBase(SystemClock.elapsedRealtime());
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

        }

        recBtnAnimatedOnce = true;
    }

    /**
     * Stops the recorder if it is running and then decides the file's fate; the finally block runs
     * even if stop throws.
     */
    private void stopRecording() {
        try {
            if (isRecording) {
                mMediaRecorder.stop();
                // reset returns the recorder to its initial state so the next press can configure
                // it again.
                mMediaRecorder.reset();
                isRecording = false;
            }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            // A cancel that arrived when no file was being written clears the drop flag, so it
            // does not affect the next recording.
            if (mOutputFile.isEmpty() && shoulDropAudio && recBtnAnimatedOnce) {
                shoulDropAudio = false;
            }

            if (mOutputFile != null && !mOutputFile.isEmpty()) {
                int duration = getFileDuration(mOutputFile);
                // A file of at least 1000 ms that was not cancelled is sent as a VOICE message;
                // shorter or cancelled files are deleted, and a short one shows the popup. A
                // duration of 0 from a failed read counts as too short.
                if (duration >= 1000 && !shoulDropAudio) {
                    Message message = createMessage("",Message.Type.VOICE.name(),mOutputFile,duration);
                    sendMessage(message);
                } else {
                    deleteAudioFile();
                    if (duration < 1000) {
                        showPopupWindow();
                    }
                    if (shoulDropAudio) {
                        shoulDropAudio = false;
                    }
                }
            }
            mOutputFile = "";
        }
    }

    /**
     * Builds a timestamped .mp3 path in a "TEST" folder under the public music directory and
     * registers it in the media store; returns "" when external storage is not mounted.
     */
    private String getFilename() {
        String filepath = "";
        String state = Environment.getExternalStorageState();

        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "TEST");
            if (!storageDir.exists()) {
                storageDir.mkdirs();
            }
            String filename = System.currentTimeMillis() + ".mp3";
            File audioFile = new File(storageDir, filename);
            filepath = storageDir.getAbsolutePath() + "/" + filename;
            setAudioUri(audioFile);
        }
        return filepath;
    }

    /**
     * Inserts the file path into the media store and keeps the returned URI; a failure is printed
     * and leaves the previous URI.
     */
    private void setAudioUri(File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        ContentResolver contentResolver = this.getContentResolver();

        try {
            mAudioUri = contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * File length in bytes, with 0 for a missing file; a length beyond the int range throws
     * NumberFormatException, which the pickers' try blocks catch.
     */
    private int getFileSize(String path) {
        int file_size = 0;
        File file = new File(path);
        file_size = Integer.parseInt(String.valueOf(file.length()));
        return file_size;
    }

    /**
     * Reads the duration metadata in milliseconds; any failure, such as an unreadable file,
     * returns 0.
     */
    private int getFileDuration(String path) {
        int duration = 0;
        try {
            Uri uri = Uri.parse(path);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(this, uri);
            String duration_temp = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = Integer.parseInt(duration_temp);
        } catch (Exception e) {
            e.printStackTrace();

        }
        return duration;
    }

    /**
     * Screen width and a 50 dp button width in pixels feed the drag threshold in the record touch
     * listener.
     */
    private void getDisplayMetrics() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int w1 = displayMetrics.widthPixels;
        containerWidth = w1;
        floatingButtonWidth = (int) AstroChatUtils.convertDpToPixel(50, this);
    }

    public void startProgressDialog() {
        try {
            mProgressDialog.setMessage(getResources().getString(R.string.progress_dialog_message));
            mProgressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            mProgressDialog.dismiss();
        }
    }

    /**
     * Called from onResume, so the dialog is always closed when the screen comes back.
     */
    public void stopProgressDialog() {
        mProgressDialog.hide();
        mProgressDialog.dismiss();
    }

    /**
     * Re-attaches the record listener after the audio permission is granted.
     */
    private void enableMicrophoneTouchListener(){
        mMicrophoneButton.setOnTouchListener(setupRecordVoiceMessageTouchListenr());
    }

    /**
     * Handles the positive button of every dialog by its class; any dialog not listed reopens the
     * type spinner.
     */
    @Override
    public void onDialogPositiveButtonPressed(Class dialogClass) {
        if (dialogClass.equals(InviteContactDialogFragment.class)) {
            if (!mPreferencesManager.isUserRegistered()) {
                startActivity(new Intent(this, RegistrationActivity.class));

            } else {
                // An invitation is saved and sent, then the spinner goes back to row 0 and the
                // input is cleared.
                Message message = createMessage(getResources().getString(R.string.invitation_message),Message.Type.INVITATION.name(),null,0);
                saveConversationAndMessage(message);
                createMessagingRequest(message,"InvitationRequest");
                mSelectedSpinnerPosition = 0;
                updateSpinnerSelection();
                updateUI();
            }

        } else if (dialogClass.equals(BlockContactConfirmationDialog.class)) {
            // Blocking writes the contact to the blocked table before flipping the menu items;
            // unblocking deletes by msisdn.
            AstroDBOperations.insertBlockedUserToDB(this, mContact);
            toggleBlockUserMenuItems();

        } else if (dialogClass.equals(UnblockContactConfirmationDialog.class)) {
            String[] selectionArgs = {mContact.msisdn};
            toggleBlockUserMenuItems();
            AstroDBOperations.deleteblockUserFromDB(this, selectionArgs);

        } else if (dialogClass.equals(NotEnoughSMSCreditsDialogFragment.class)) {
            openStoreIfServicesAvailable();

        } else {
            mMessageTypeSpinner.performClick();
            mMessageEditText.setCursorVisible(false);
        }
    }

    /**
     * Declining the invitation puts the spinner back to row 0 and reapplies that row's type and
     * hint.
     */
    @Override
    public void onDialogNegativeButtonPressed(Class dialogClass) {
        if (dialogClass.equals(InviteContactDialogFragment.class)) {
            mSelectedSpinnerPosition = 0;
            updateSpinnerSelection();
            handleUIUpdateOnSpinnerClick(mSelectedSpinnerPosition);

        }
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        Log.d("Recording..", "error");
    }

    /**
     * When the recorder reports it reached its maximum duration, it is stopped.
     */
    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        Log.d("Recording..", "info");
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            mr.stop();
        }
    }

    /**
     * Tapping a failed message resends it with the currently selected type; failed media messages
     * keep their type and are not resent from here.
     */
    private AdapterView.OnItemClickListener setupListOnItemClickListener() {
        return (parent, view, position, id) -> {
            hideSoftKeyboard();
            Message messageFromViewHolderTag = mChatAdapter.getMessageByViewHolderTag(view.getTag());
            if (messageFromViewHolderTag.isFailed()) {
                if(messageFromViewHolderTag.type.equalsIgnoreCase(Message.Type.MEDIA.name())){
                    messageFromViewHolderTag.type = Message.Type.MEDIA.name();

                }else{
                    messageFromViewHolderTag.type = mSelectedMessageType;
                    sendMessage(messageFromViewHolderTag);
                }
            }
        };
    }

    /**
     * Handles multi-select on the list: the title shows the count, and copy and share are shown
     * only for selections they can act on.
     */
    public AbsListView.MultiChoiceModeListener setupMultiChoiceModeListener() {
        AbsListView.MultiChoiceModeListener multiChoiceModeListener = new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode actionMode, int position, long l, boolean checked) {
                int checkedCount = mListView.getCheckedItemCount();
                actionMode.setTitle(String.valueOf(checkedCount));
                View chosenItemView = getViewByPosition(position, mListView);
                mChatAdapter.toggleSelection(position, chosenItemView.getTag());

                SparseBooleanArray check = mListView.getCheckedItemPositions();
                int itemsCount = mChatAdapter.getCount();

                // With one item checked, media shows share when it has a local path and hides
                // copy; other messages show copy only.
                if (checkedCount == 1) {
                    mListView.getCheckedItemPosition();

                    for (int i = 0; i < itemsCount; i++) {
                        if (check.get(i)) {

                            View v = getViewByPosition(i, mListView);
                            Message message = mChatAdapter.getMessageByViewHolderTag(v.getTag());

                            if (message.isMedia()) {
                                mCopyMenuItem.setVisible(false);
                                if (!message.localPathUri.isEmpty()) {
                                    mShareMenuItem.setVisible(true);
                                }

                            } else {
                                mShareMenuItem.setVisible(false);
                                mCopyMenuItem.setVisible(true);
                            }
                        }
                    }

                } else {
                    // With more than one item checked the loop finds a checked position and hides
                    // copy; when the count drops to zero copy shows again. Share is hidden either
                    // way.
                    boolean result = false;
                    for (int i = 0; i < itemsCount; i++) {
                        if (check.get(i)) {

                            result = true;
                        }
                    }

                    mCopyMenuItem.setVisible(!result);
                    mShareMenuItem.setVisible(false);
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                // While selecting, the list stops auto-scrolling so new messages do not move the
                // rows being chosen.
                actionMode.getMenuInflater().inflate(R.menu.activity_chat_context_menu, menu);
                mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                mShareMenuItem = menu.findItem(R.id.ic_action_photo_share);
                mCopyMenuItem = menu.findItem(R.id.action_copy);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // Returning false tells the framework the menu was not changed here.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                // Reads the selected ids and messages once, then deletes, copies or shares them.
                Set<String> messageIds = mChatAdapter.getSelectedItemMessageIds();
                String[] selectionArgs = messageIds.toArray((new String[messageIds.size()]));
                ArrayList<Message> messages = new ArrayList<>(mChatAdapter.getSelectedMessages());

                boolean result = false;
                String copiedText = "";

                switch (menuItem.getItemId()) {
                    case R.id.action_delete_chat_row:
                        AstroDBOperations.deleteChatLineValuesFromDB(ChatActivity.this, selectionArgs);
                        actionMode.finish();
                        result = true;
                        break;

                    case R.id.action_copy:
                        // Texts are joined by newlines, with none after the last: three messages
                        // give "a\nb\nc".
                        for (int i = 0; i < messages.size(); i++) {
                            copiedText += i == selectionArgs.length - 1 ? messages.get(i).text : messages.get(i).text + "\n";

                        }

                        ClipData cd = ClipData.newPlainText("simple text", copiedText);
                        mClipboardManager.setPrimaryClip(cd);
                        actionMode.finish();
                        result = true;
                        break;

                    // Share works only for exactly one media message with a local path, sent as an
                    // image stream through a chooser.
                    case R.id.ic_action_photo_share:
                        if (messages.size() == 1) {
                            Message message = messages.get(0);
                            if (message.isMedia() && !message.localPathUri.isEmpty()) {
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("image/png");
                                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(message.localPathUri));
                                startActivity(Intent.createChooser(shareIntent, "ShareImage"));
                            }
                        }
                        result = true;
                        break;

                    default:
                        result = false;
                }
                return result;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                // Clears the adapter's selection, restores always-scroll mode and rebuilds the
                // options menu.
                mChatAdapter.removeSelection();
                mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                invalidateOptionsMenu();
            }

        };
        return multiChoiceModeListener;
    }

    /**
     * Maps a spinner row to its message type and hint using the arrays for app users and groups or
     * the no-chat arrays, and updates the adapter highlight.
     */
    private void handleUIUpdateOnSpinnerClick(int position){
        mSelectedMessageType = isAstroContactOrGroup() ? mMessageType[position] : mMessageTypeNoChatOption[position];
        mMessageEditText.setCursorVisible(false);
        mSpinnerAdapter.setSelectedTypePosition(position);
        String defaultHint = isAstroContactOrGroup() ? mEditTextHints[position] : mEditTextHintsNoChatOption[position];

        if (mContact != null) {
            mMessageEditText.setHint(formatHintString(defaultHint));

        } else {
            mMessageEditText.setHint(formatHintString(defaultHint));
        }
    }

    /**
     * True for groups and for contacts who are app users; this chooses which type and hint arrays
     * apply.
     */
    private boolean isAstroContactOrGroup(){
        return (mContact != null && mContact.isAstroUser)||mGroup!=null;
    }

    /**
     * After applying the row, groups always store row 0, app users store the row they chose, and
     * other contacts react per row.
     */
    private AdapterView.OnItemSelectedListener setupSpinnerItemSelectedListener() {

        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                handleUIUpdateOnSpinnerClick(position);

            if (mGroup!=null){
                mSelectedSpinnerPosition = 0;

            } else if (mContact != null && mContact.isAstroUser) {
                switch (position) {
                    case 0:
                        mSelectedSpinnerPosition = 0;
                        break;

                    case 1:
                        mSelectedSpinnerPosition = 1;
                        break;

                    case 2:
                        mSelectedSpinnerPosition = 2;
                        break;
                }

            } else {
                // For other contacts, rows 0 and 1 enable and clear the input.
                switch (position) {
                    case 0:
                        mMessageEditText.setEnabled(true);
                        updateUI();
                        break;

                    case 1:
                        mMessageEditText.setEnabled(true);
                        updateUI();
                        break;

                    // Row 2 resets the spinner to row 0 and finishes with the multilevel action
                    // for MainActivity.
                    case 2:

                        mSelectedSpinnerPosition = 0;
                        updateSpinnerSelection();
                        finishAndStartMultilevel();
                        break;
                }
            }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
    }

    /**
     * Sends the stripped input: in the bot conversation it drives the bot dialogue by its current
     * step, otherwise it builds a message of the selected type after connection and credit checks.
     */
    private View.OnClickListener setupSendMessageOnClickListener(){
        return view -> {
                String msgText = getMessageTextWithoutWhiteSpace(mMessageEditText.getText().toString());

                if (!msgText.isEmpty()) {
                    // The bot conversation is recognised by its id matching the bot device id.
                    if (mConversation.id.equalsIgnoreCase(AstroChatUtils.getBotDeviceId(ChatActivity.this))) {
                        // Text on the inappropriate list is stored locally, the input cleared and
                        // the bot's inappropriate reply posted; nothing is sent to the bot
                        // service.
                        if (mChatBotManager.messageIsInAppropriateList(msgText)){
                            createBotMessage(msgText,false);
                            mMessageEditText.setText("");
                            mChatBotManager.createInappropriateMessage();
                        }else{
                            // Keywords match anywhere in the lowercased text, so "yes today
                            // please" counts as a request for today.
                            boolean cancelRequested = msgText.toLowerCase().contains("cancel".toLowerCase());
                            boolean yesterdayRequested = msgText.toLowerCase().contains("yesterday".toLowerCase());
                            boolean todayRequested = msgText.toLowerCase().contains("today".toLowerCase());
                            boolean tomorrowRequested = msgText.toLowerCase().contains("tomorrow".toLowerCase());
                            boolean dailyHoroscopeRequested = msgText.toLowerCase().contains("daily horoscope".toLowerCase());
                            boolean restartRequested = msgText.toLowerCase().contains("restart".toLowerCase());

                            android.support.v4.util.Pair<String, Boolean> premise = mChatBotManager.getBotLastState();
                            String prev = premise.first;

                            // Each step decides what goes to the bot; the input is cleared after
                            // every step below.
                            switch (prev) {
                                case "username_create":
                                case "username_edit":
                                    String sourceName = checkGivenName(msgText);
                                    createBotMessage(msgText,false);
                                    PhoneNumber phoneNumber = AstroChatUtils.getCountryCodeAndTypeFromPhoneNumber(this,mUserMsisdn);

                                    // An expired bot session posts the expiry message and restarts
                                    // the bot instead of asking for the gender.
                                    if (mChatBotManager.isBotLastSessionExpired()) {
                                        mMessageEditText.setText("");
                                        mChatBotManager.createExpiredSessionMsg();
                                        requestHandlingService.createGetBotRequest("restart");

                                    } else {
                                        // The user's own number gives the country code; if it has
                                        // none, the stored country code is used.
                                        String countryCode = (phoneNumber.getCountryCode().isEmpty()) ? mPreferencesManager.getUserCountryCode() : phoneNumber.getCountryCode() ;
                                        requestHandlingService.createGetGenderRequest(sourceName, countryCode);
                                    }

                                    break;

                                case "birthday":
                                    if (mChatBotManager.isBotLastSessionExpired()) {
                                        createBotMessage(msgText,false);
                                        mMessageEditText.setText("");
                                        mChatBotManager.createExpiredSessionMsg();
                                        requestHandlingService.createGetBotRequest("restart");
                                        isKeyboardNumeric = false;
                                    } else {
                                        createBotMessage(msgText,true);
                                    }
                                    break;

                                case "zodiac":
                                    break;

                                // With daily horoscopes on: cancel turns them off, a day keyword
                                // asks for that day, the daily keyword reports they are already
                                // on, and anything else lists the available actions.
                                case "horoscope_enabled":
                                    createBotMessage(msgText,false);
                                    if (cancelRequested) {
                                        mChatBotManager.createDeclinedDailyMessage();
                                        mChatBotManager.setBotLastState("horoscope_disabled");
                                        mChatBotManager.setBotDailyPredictionEnabled(false);
                                    } else if (yesterdayRequested || tomorrowRequested || todayRequested
                                            ) {
                                        mChatBotManager.requestHoroscopeByDay(msgText.toLowerCase());
                                    } else if (dailyHoroscopeRequested) {
                                        mChatBotManager.createAlreadyEnabledMessage();
                                    } else {
                                        mChatBotManager.createEnabledInfoActionsMessage();
                                    }

                                    break;

                                // With daily horoscopes off, the daily keyword turns them back on;
                                // every branch stores the user's text and returns to the text
                                // keyboard.
                                case "horoscope_disabled":
                                    if (cancelRequested) {
                                        createBotMessage(msgText,false);
                                        mChatBotManager.createAlreadyDisabledMessage();
                                    } else if (yesterdayRequested || tomorrowRequested || todayRequested ) {
                                        mChatBotManager.requestHoroscopeByDay(msgText.toLowerCase());
                                        createBotMessage(msgText,false);
                                    } else if (dailyHoroscopeRequested) {
                                        mChatBotManager.createReEnableDailyMessage();
                                        mChatBotManager.setBotLastState("horoscope_enabled");
                                        mChatBotManager.setBotDailyPredictionEnabled(true);
                                        createBotMessage(msgText,false);
                                    } else {
                                        createBotMessage(msgText,false);
                                        mChatBotManager.createDisabledInfoActionsMessage();
                                    }
                                    switchKeyboard(false, 0);
                                    break;

                                case "horoscope":
                                    createBotMessage(msgText,true);
                                    switchKeyboard(false, 0);
                                    break;

                                default:
                                    createBotMessage(msgText,false);
                                    switchKeyboard(false, 0);
                                    break;
                            }
                            mMessageEditText.setText("");
                        }
                        } else {
                            // For non-bot chats, a missing connection only shows a warning; empty
                            // input does nothing.
                            if (!AstroChatUtils.hasInternetConnection(ChatActivity.this)) {
                                Toast.makeText(this,getResources().getString(R.string.no_internet_connection_warning), Toast.LENGTH_LONG).show();

                            } else if (!msgTextEmpty()) {

                                /* Check if user has enough credits */
                                if (!userHasEnoughCredits() && !mSelectedMessageType.equalsIgnoreCase(Message.Type.CHAT.name())) {
                                    showDialog("NotEnoughSMSCreditsDialogFragment");
                                } else if (msgText.isEmpty()) {
                                    mMessageEditText.setText("");
                                } else {
                                    Message message1 ;
                                    // For an invitation the fixed invitation text is sent instead
                                    // of what was typed.
                                    String text = mSelectedMessageType.equalsIgnoreCase(Message.Type.INVITATION.name()) ? getResources().getString(R.string.invitation_message) : msgText;
                                    message1 = createMessage(text,mSelectedMessageType,null,0);
                                    sendMessage(message1);

                                    if (message1.type.equalsIgnoreCase(Message.Type.INVITATION.name())) {
                                        mMessageEditText.setEnabled(true);
                                    }
                                }
                            }
                        }
                    }
                
        };
    }

    /**
     * Drives voice recording: press starts it, drag left cancels it, release stops it; on API 23
     * and above the touch is ignored until the audio permission is granted.
     */
    private View.OnTouchListener setupRecordVoiceMessageTouchListenr(){
        return (view, event) -> {
                if ((Build.VERSION.SDK_INT >= 23) && !checkAudioStoragePermission()) {
                    return false;
                } else {
                    // A new timer is created only on press; move and release reuse the stored one.
                    Timer t = event.getAction() == MotionEvent.ACTION_DOWN ? new Timer() : mRecordTimer;
                    final int X = (int) event.getRawX();

                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN:
                            if (mRecordTimer != null) mRecordTimer.cancel();
                            mRecordTimer = t;
                            recBtnAnimatedOnce = false;
                            FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) mFloatingRecordImg.getLayoutParams();
                            // Remembers where the finger sits relative to the button's left margin
                            // so later moves can be measured from it.
                            xDelta = X - lParams.leftMargin;
                            mFloatingRecordImg.setLayoutParams(lParams);
                            mFloatingRecordImg.invalidate();
                            startAnimation();
                            // The task hops to the main thread to show the overlay, start the
                            // chronometer and begin recording, since TimerTask runs on its own
                            // thread.
                            TimerTask tempTimerTask = new TimerTask() {
                                @Override
                                public void run() {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mVoiceLayout.setVisibility(View.VISIBLE);
                                            mBasicMsgLayout.setVisibility(View.GONE);
                                            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_slide_in_left);
                                            animation.setAnimationListener(new Animation.AnimationListener() {
                                                @Override
                                                public void onAnimationStart(Animation animation) {
                                                }

                                                @Override
                                                public void onAnimationEnd(Animation animation) {
                                                    mRecordImgView.setVisibility(View.VISIBLE);
                                                }

                                                @Override
                                                public void onAnimationRepeat(Animation animation) {
                                                }
                                            });
                                            mSlideCancelTextView.setAnimation(animation);
                                            mVoiceTimerChrono.setAnimation(animation);
                                            mVoiceTimerChrono.setBase(SystemClock.elapsedRealtime());
                                            mVoiceTimerChrono.start();
                                            startRecording();
                                        }
                                    });
                                }
                            };
                            t.schedule(tempTimerTask, 0);
                            break;

                        
                        // Release stops the chronometer at once but stops recording 500 ms later,
                        // so a recording that just started still gets written before the length
                        // check.
                        case MotionEvent.ACTION_UP:
                            if (t != null) t.cancel();
                            mVoiceTimerChrono.stop();
                            new Handler().postDelayed(() -> {
                                stopRecording();
                                endAnimation();
                            }, 500);
                            break;

                        // Dragging moves the button by its right margin, clamped between 0 and the
                        // cancel threshold.
                        case MotionEvent.ACTION_MOVE:

                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mFloatingRecordImg.getLayoutParams();
                            // With a 1080 pixel screen and a 150 pixel button the threshold is
                            // 1080 - 150 - 250 = 680 pixels.
                            int rightMargi = (containerWidth - floatingButtonWidth - 250);
                            maxAllowedRightMargin = rightMargi;
                            currentXPos = xDelta - X;
                            // Slide-to-cancel fades as the finger moves left: at x = 540 on a 1080
                            // pixel screen its alpha is 0.5.
                            float alphaCounter = X / (float) containerWidth;
                            if (alphaCounter < -1f) {
                                mSlideCancelTextView.setAlpha(0f);
                            } else {
                                mSlideCancelTextView.setAlpha(alphaCounter);
                            }
                            // Passing the threshold cancels: the fade-out runs first, then the
                            // drop flag is set so stopRecording deletes the file.
                            if (currentXPos > maxAllowedRightMargin) {
                                layoutParams.rightMargin = maxAllowedRightMargin;
                                currentXPos = maxAllowedRightMargin;
                                endAnimation();
                                shoulDropAudio = true;
                                stopRecording();
                            } else if (currentXPos < 0) {
                                layoutParams.rightMargin = 0;
                                currentXPos = 0;
                            } else {
                                layoutParams.rightMargin = xDelta - X;
                            }
                            mFloatingRecordImg.setLayoutParams(layoutParams);
                            break;
                    }

                    // Returns true so the listener keeps receiving the move and up events of the
                    // same press.
                    mFrameContainer.invalidate();
                    return true;
                }
        };
    }

    /**
     * The attach button always opens the camera; on API 23 and above the permission result opens
     * it instead, using mSelectedImageSrc.
     */
    private View.OnClickListener setupCameraOnClickListener(){
        return view -> {
                mSelectedImageSrc = "pickImageCamera";
                if (Build.VERSION.SDK_INT >= 23) {
                    checkForCameraStoragePermission();

                } else {
                    finishAndLaunchPreview("pickImageCamera");
                }
            };
    }

    /**
     * The attachment popup: location and images may need a runtime permission first, while
     * contact, audio and PDF open pickers whose results arrive in onActivityResult.
     */
    private IconizedMenu.OnMenuItemClickListener setOnIconizedMenuItemClickListener(){
        return menuItem -> {
                Intent intent;
                int itemId = menuItem.getItemId();
                if (itemId == R.id.item_attach_send_location) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        checkForLocationPermission();

                    } else {
                        finishAndLaunchLocationView();
                    }

                } else if (itemId == R.id.item_attach_send_contact) {
                    intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(intent, PICK_CONTACT_REQUEST_CODE);

                } else if (itemId == R.id.item_attach_send_audio) {
                    intent = new Intent();
                    intent.setType("audio/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(Intent.createChooser(intent, "Select file"), PICK_AUDIO_REQUEST_CODE);

                } else if (itemId == R.id.item_attach_send_pdf) {
                    intent = new Intent();
                    intent.setType("application/pdf");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(Intent.createChooser(intent, "Select file"), PICK_PDF_REQUEST_CODE);

                } else {
                    // Gallery or camera is stored as the source so it survives the permission
                    // request.
                    String intentExtra = "";
                    switch (itemId) {
                        case R.id.item_attach_photo_gallery:
                            intentExtra = "pickImageGallery";
                            break;

                        case R.id.item_attach_photo_camera:
                            intentExtra = "pickImageCamera";
                            break;
                    }

                    mSelectedImageSrc = intentExtra;
                    if (Build.VERSION.SDK_INT >= 23) {
                        checkForCameraStoragePermission();
                    } else {
                        finishAndLaunchPreview(intentExtra);
                    }
                }

                return true;
            }
        ;
    }

    private View.OnClickListener setupOnMainFrameClicklistener(){
        return view -> hideSoftKeyboard();
    }

    /**
     * Loads the window of this conversation's messages oldest first; paging is done by appending
     * LIMIT and OFFSET to the sort order.
     */
    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uriMessages = AstroChatContentProvider.CONTENT_URI_MESSAGES;
        // With a limit of 20 and an offset of 15 the sort order reads "timestamp ASC limit 20
        // OFFSET 15".
        String sortOrder = "timestamp" + " ASC limit " + tempLimitationRow + " OFFSET " + tempOffsetRow;
        String where = "conversationId=?";
        String[] selectionArgs = {mConversation.id};
        return new CursorLoader(this, uriMessages, AstroChatContentProvider.MESSAGES_PROJECTION, where, selectionArgs, sortOrder);
    }

    /**
     * Keeps the list scroll mode, the load-more control and the paging window in step with each
     * new cursor.
     */
    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {

        // The first non-empty cursor sets the baseline count.
        if (mPreviousCursorCount == -1 && cursor.getCount() > 0) {
            mPreviousCursorCount = cursor.getCount();
        }

        // Before the first load finishes, a growing count recomputes the window; otherwise the
        // list stops auto-scrolling, and with no baseline it always scrolls.
        if (mPreviousCursorCount > 0) {
            if ((mPreviousCursorCount != cursor.getCount()) && isFirstTime) {
                if (mPreviousCursorCount < cursor.getCount()) {
                    mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                    int[] countersArray = getAllMessagesCountAndNewTempOffsetRow();
                    tempOffsetRow = countersArray[0];
                    mAllMessagesCount = countersArray[1];
                }
            } else {
                mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
            }

        } else {
            mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        }

        //remove the conversation when it has no messages left (a page past the end after a delete is not empty)
        if (cursor.getCount() <= 0 && getAllMessagesCountAndNewTempOffsetRow()[1] == 0) {
            if (AstroQueries.queryConversationExists(this, mConversation.id)) {
                AstroDBOperations.deleteConversationsByConversationId(this, new String[]{mConversation.id});
            }
        }

        mPreviousCursorCount = cursor.getCount();

        // Load-more shows only while more messages exist than the window holds.
        if (mAllMessagesCount > tempLimitationRow) {
            mChatAdapter.setLoadMoreEnabled(true);
        } else {
            mChatAdapter.setLoadMoreEnabled(false);
        }

        // After the swap the window is recomputed; if a new message moved the offset, for example
        // from 15 to 16, a restart is queued so the window keeps ending at the newest message.
        mChatAdapter.swapCursor(cursor);
        int previousOffsetRow = tempOffsetRow;
        int[] countersArray = getAllMessagesCountAndNewTempOffsetRow();
        tempOffsetRow = countersArray[0];
        mAllMessagesCount = countersArray[1];
        messagesCounter = countersArray[1];
        if (previousOffsetRow != tempOffsetRow) {
            // Posted: a restart inside onLoadFinished resets the loader and closes the cursor just swapped in
            mHandler.post(() -> getSupportLoaderManager().restartLoader(LOADER_ID, null, this));
        }
        // After the first load the list scrolls to the newest message from then on.
        if (isFirstTime) {
            mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            isFirstTime = false;
        }
    }

    /**
     * Drops the adapter's cursor when the loader resets so it never reads a closed cursor.
     */
    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        mChatAdapter.swapCursor(null);
    }

    /**
     * Grows the window by 10 older messages: with 35 messages the limit becomes 30 and the offset
     * 5.
     */
    @Override
    public void onLoadMoreButtonPressed() {
        tempLimitationRow += 10;
        int[] countersArray = getAllMessagesCountAndNewTempOffsetRow();
        tempOffsetRow = countersArray[0];
        mAllMessagesCount = countersArray[1];
        getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    /**
     * Only the done action, after masking the action bits, tries to send; other actions are left
     * to the system.
     */
    private TextView.OnEditorActionListener setupOnEditorActionListener(){
        return (v, actionId, event) -> {
                switch (actionId & EditorInfo.IME_MASK_ACTION) {
                    case EditorInfo.IME_ACTION_DONE:
                        handleEditorState();
                        return true;
                    default:
                        return false;
                }
        };
    }

    /**
     * Bot step changes reach the same handler used at startup.
     */
    @Override
    public void onBotStateChanged(String currentStep, String previousUserText, long delay) {
        handleBotStateChanges(currentStep, previousUserText, delay);
    }

    /**
     * The bot manager can force a restart of the bot dialogue through the service.
     */
    @Override
    public void forceEvacuate() {
        requestHandlingService.createGetBotRequest("restart");
    }

    /**
     * The bot's typing flag goes into the same map as human contacts and redraws the banner.
     */
    @Override
    public void botTypingEvent(Contact contact, boolean isTyping) {
        mTypingMap.put(contact, isTyping);
        startTypingAnimation();
    }

    /**
     * Runs the requests that need requestHandlingService: a pending invitation, a last-seen
     * request for app users, the bot's status line, or no subtitle for other contacts.
     */
    @Override
    protected void onServiceBound() {
        sendInvitationIfPending();
        if ((mGroup==null && mContact != null))
        {
             if (mContact.isAstroUser){
                 requestHandlingService.createLastSeenRequest(mContact.msisdn);

            }else if (mContact.isBot()) {
                    mSubTitleTextView.setText(getString(R.string.activity_chat_astrobot_status));

            }else {
                 if (mContact.smsCost==0) {
                 }
                 mSubTitleTextView.setVisibility(View.GONE);
             }

        }
    }

    /**
     * A granted permission continues the action that asked for it; the storage grant is broadcast
     * to the service.
     */
    @Override
    protected void handlePermissionResult(int requestCode, int resultCode) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CAMERA_STORAGE_PERMISSION_REQUEST_CODE:
                    finishAndLaunchPreview(mSelectedImageSrc);
                    break;

                case RECORD_AUDIO_PERMISSION_REQUEST_CODE:
                    enableMicrophoneTouchListener();
                    break;

                case LOCATION_PERMISSION_REQUEST_CODE:
                    finishAndLaunchLocationView();
                    break;

                case STORAGE_PERMISSION_REQUEST_CODE:
                    Intent serviceIntent = new Intent("at.teltetia.android.service.servicePermissionBroadcast");
                    sendBroadcast(serviceIntent);
                    break;

            }
        } else {
            // Denial toasts appear only when AstroChatUtils reports the history period as
            // finished.
            if (AstroChatUtils.sinchHistoryPeriodHasFinished(getApplicationContext())){
            switch (requestCode) {
                case CAMERA_STORAGE_PERMISSION_REQUEST_CODE:
                    Toast.makeText(this, getResources().getString(R.string.toast_denied_camera_permision), Toast.LENGTH_LONG).show();
                    break;

                case RECORD_AUDIO_PERMISSION_REQUEST_CODE:
                    Toast.makeText(this, getResources().getString(R.string.toast_denied_microphone_permision), Toast.LENGTH_LONG).show();
                    break;

                case LOCATION_PERMISSION_REQUEST_CODE:
                    Toast.makeText(this, getResources().getString(R.string.toast_denied_location_permision), Toast.LENGTH_LONG).show();
                    break;

                case STORAGE_PERMISSION_REQUEST_CODE:
                    Toast.makeText(this, getResources().getString(R.string.toast_denied_storage_permision), Toast.LENGTH_LONG).show();
                    break;
            }
            }
        }
    }

    /**
     * Losing the connection disables the input; getting it back runs the edit-text setup again.
     */
    @Override
    protected void onNetworkStateChanged(boolean isConnected) {
        if (!isConnected) {
            Toast.makeText(this, R.string.no_internet_connection_warning, Toast.LENGTH_LONG).show();
            freezeChatFeatures();
        } else {
            initMessageEditText();
        }
    }

    /**
     * Requests are skipped when requestHandlingService is null.
     */
    private void createMessagingRequest(Message message,String requestAction){
        if (requestHandlingService != null) {
            requestHandlingService.createMessagingRequest(message,requestAction);
        }
    }

    /**
     * A group update replaces mGroup and rebuilds the toolbar and membership block.
     */
    private BroadcastReceiver mParticipantsUpdatedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra(GROUP_EXTRA)) {
                mGroup = intent.getParcelableExtra(GROUP_EXTRA);
                initActionBar();
                blockMessagingIfNeeded();
                mGroup.mGroupEventPair = Pair.create(Group.GroupEventType.NORMAL.name(),mGroup.mGroupName);
                isGroupChat = true;
            }
        }
    };

    /**
     * Replaces the contact only when the msisdn matches, but refreshes the toolbar and menu on
     * every update; errors are printed and ignored.
     */
    private BroadcastReceiver mContactUpdatedBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Contact contact = intent.getParcelableExtra(CONTACT_EXTRA);
                if (contact.msisdn.equalsIgnoreCase(mContact.msisdn)) {
                    mContact = contact;
                }
                initActionBar();
                invalidateOptionsMenu();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Shows typing in the subtitle on "start" and restores last seen on "stop", only when the
     * event concerns the user of this chat.
     */
    private BroadcastReceiver mTypingStatusBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra(TYPING_STATUS_EXTRA) && intent.hasExtra(TYPING_STATUS_ACTIVE_USER)) {
                Bundle extras = intent.getExtras();
                boolean isActiveUserTyping = extras.getBoolean(TYPING_STATUS_ACTIVE_USER);
                if (isActiveUserTyping) {
                    /*switch to writing/online status*/
                    String status = intent.getStringExtra(TYPING_STATUS_EXTRA);

                    switch (status) {
                        case "start":
                            mSubTitleTextView.setText(AstroTextUtils.getTypingSpannableString(ChatActivity.this, getResources().getString(R.string.contact_status_typing)));
                            break;
                        case "stop":
                            if (mLastSeenTimeStamp != null && !mLastSeenTimeStamp.isEmpty()) {
                                mSubTitleTextView.setText(AstroTextUtils.getLastSeenSpannableString(ChatActivity.this, getResources().getString(R.string.get_last_seen), mLastSeenTimeStamp));
                            }
                            break;
                    }
                }
            }
        }
    };

    /**
     * The bot reply names the keyboard the next answer needs, text or numeric.
     */
    private BroadcastReceiver mAstrobotReplied = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra(BOT_KEYBOARD_EXTRA)) {
                String status = intent.getStringExtra(BOT_KEYBOARD_EXTRA);
                switch (status) {
                    case BOT_KEYBOARD_TEXT:
                        switchKeyboard(false, 0);
                        break;
                    case BOT_KEYBOARD_NUMERIC:
                        switchKeyboard(true, 0);
                        break;
                }
            }
        }
    };


    /**
     * Sends the stop-typing event once typing is marked active, both on the EventBus and as a PUSH
     * on the socket, addressed to the contact or to all group members except the user.
     */
    private Runnable onTypingTimeout = () -> {
        if (!mTyping) return;

        mTyping = false;
        mEventBus.post(new SocketEvent("STOP_TYPING", ""));

        JSONArray participants = new JSONArray();
        for (int i = 0; i < mConversation.conversationMembers.size(); i++)
            participants.put(mConversation.conversationMembers.get(i));

        String uniqueKey = UUID.randomUUID().toString();
        if(mGroup==null) {
            mSocket.emit("PUSH",
                    new TypingEvent(uniqueKey, mConversation.id, mPreferencesManager.getUserMsisdn(),new ArrayList<>(Collections.singletonList(mContact.msisdn)), false).toJson());
        }else{
            mSocket.emit("PUSH",
                    new TypingEvent(uniqueKey, mConversation.id, mPreferencesManager.getUserMsisdn(),AstroChatUtils.removeMySelfFromParticipants(getApplicationContext(),mGroup.getmParticipantsMsisdnList()), false).toJson());
        }
    };

    /**
     * For chat-type messages, refreshes mLastTypingEventSentAt when more than 2400 ms have passed
     * since it was set.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        //GroupChat - Sending Typing events only for Astro Users
       if (mSelectedMessageType!=null && mSelectedMessageType.equalsIgnoreCase(Message.Type.CHAT.name())){

           if (System.currentTimeMillis() - mLastTypingEventSentAt > TYPING_EVENTS_INTERVAL){
               mLastTypingEventSentAt = System.currentTimeMillis();

            }
        }
        }

    /**
     * In numeric mode it formats the date; otherwise it sends typing events, with a start on the
     * first keystroke and a stop after 600 ms without changes.
     */
    @Override
    public void onTextChanged(final CharSequence s, int start, int before, int count) {

        if (isKeyboardNumeric){
            if (!ignoreNumericWatcher) {

                // The number of characters replaced is passed on, which decides between adding and
                // removing a separator.
                boolean completed = numericMsgConstructed(s, before);

                if (completed){
                    mChatBotManager.setBotClientBirthday(s.toString());
                }

                mSendButton.setEnabled(completed);
            }

        }
        else{

            // No typing events for bots, without a socket connection, before the conversation has
            // any message, or for empty text.
            if (mContact != null && mContact.isBot() || !mSocket.connected() || messagesCounter == 0 || s.length() == 0)
                return;

            // Sends start only once per burst of typing; onTypingTimeout clears mTyping so the
            // next burst sends start again.
            if (!mTyping) {
                mTyping = true;
                String uniqueKey = UUID.randomUUID().toString();
                if (mGroup==null) {
                    mSocket.emit("PUSH",
                            new TypingEvent(uniqueKey, mConversation.id, mPreferencesManager.getUserMsisdn(),new ArrayList<>(Collections.singletonList(mContact.msisdn)), true).toJson());
                }else{
                    mSocket.emit("PUSH",
                            new TypingEvent(uniqueKey, mConversation.id, mPreferencesManager.getUserMsisdn(),AstroChatUtils.removeMySelfFromParticipants(getApplicationContext(),mGroup.getmParticipantsMsisdnList()), true).toJson());
                }
            }
            // Each keystroke moves the timeout, so continuous typing every 200 ms never lets the
            // stop event fire.
            mHandler.removeCallbacks(onTypingTimeout);
            mHandler.postDelayed(onTypingTimeout, TYPING_TIMER_LENGTH);

        }
    }

    /**
     * Swaps the controls when the input becomes empty or non-empty: empty shows attach and
     * microphone, non-empty shows send. Numeric mode is left out because its buttons are set by
     * the date formatter.
     */
    @Override
    public void afterTextChanged(Editable s) {

        if (!isKeyboardNumeric) {

            int count = s.length();

            switch (count) {
                // Empty text hides the cursor and disables send; attach and microphone return for
                // animating chats, groups and app users.
                case 0:
                    mMessageEditText.setCursorVisible(false);
                    mSendButton.setEnabled(false);

                    if (mShouldAnimate || mGroup!=null ||mContact.isAstroUser) {
                        Animation animIn = AnimationUtils.makeInAnimation(this, false);
                        mAttachedSpinnerLinear.startAnimation(animIn);
                        mAttachedSpinnerLinear.setVisibility(View.VISIBLE);
                        mMicrophoneButton.setVisibility(View.VISIBLE);
                        mSendButton.setVisibility(View.GONE);
                    }
                    break;

                default:
                    // Acts only on the move from empty to non-empty, so further typing does not
                    // restart the animation.
                    if (mPreviousMsgTextSize == 0) {
                        mMessageEditText.setCursorVisible(true);
                        mSendButton.setEnabled(true);

                        if (mShouldAnimate) {
                            Animation animOut = AnimationUtils.makeOutAnimation(this, true);
                            mAttachedSpinnerLinear.startAnimation(animOut);
                            mSendButton.setVisibility(View.VISIBLE);
                            mMicrophoneButton.setVisibility(View.GONE);
                            mAttachedSpinnerLinear.setVisibility(View.INVISIBLE);
                        }
                        mAttachedSpinnerLinear.setVisibility(View.INVISIBLE);

                    }
                    break;
            }

            // Stored so the next change can tell whether the input has just become non-empty.
            mPreviousMsgTextSize = count;
        }
    }

}
