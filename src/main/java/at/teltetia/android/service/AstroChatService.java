/*
 * Runs a sticky background service that moves chat traffic between the shared socket.io socket,
 * the local database and the UI. PULL events become stored messages, delivery and read receipts,
 * or typing updates. Outgoing messages arrive as broadcast intents and leave as PUSH emits.
 * Images, audio and PDFs are moved by AsyncTasks that write URLs, local URIs and message states
 * back into the database. A ContentObserver on the contacts provider compares raw-contact version
 * fingerprints to keep the local contact table in step. Fields such as mContactsMsisdn,
 * mConnectedSocket and mIncomingMessages are shared between the socket, broadcast and task
 * callbacks.
 */
package at.teltetia.android.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import at.teltetia.android.R;
import at.teltetia.android.application.AstroChatApplication;
import at.teltetia.android.application.PreferencesManager;
import at.teltetia.android.data.Acknowledge;
import at.teltetia.android.data.Contact;
import at.teltetia.android.data.Conversation;
import at.teltetia.android.data.Group;
import at.teltetia.android.data.Message;
import at.teltetia.android.data.TypingEvent;
import at.teltetia.android.db.database.AstroDBOperations;
import at.teltetia.android.db.query.AstroQueries;
import at.teltetia.android.db.query.ContactsQuery;
import at.teltetia.android.enums.RequestResponse;
import at.teltetia.android.event.ServicePermissionEvent;
import at.teltetia.android.event.SocketEvent;
import at.teltetia.android.event.UserTypingEvent;
import at.teltetia.android.server.JsonRequestManager;
import at.teltetia.android.ui.activity.ChatActivity;
import at.teltetia.android.util.AstroChatUtils;
import at.teltetia.android.util.FileUtils;
import at.teltetia.android.util.JsonParser;
import at.teltetia.android.util.MessageEventParser;
import at.teltetia.android.util.Utils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.sinch.android.rtc.ClientRegistration;
import com.sinch.android.rtc.Sinch;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.SinchClientListener;
import com.sinch.android.rtc.SinchError;
import com.sinch.android.rtc.messaging.WritableMessage;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nothing binds to it, and onStartCommand does little, so the real work starts in onCreate. That
 * is where socket listeners, broadcast receivers, the EventBus subscription and the contacts
 * observer are installed. Each piece is removed again in onDestroy.
 */
public class AstroChatService extends Service {

    /**
     * Broadcast action names for the receivers registered in onCreate. Senders put the Message
     * into the intent under OUTGOING_MESSAGE_EXTRA, or under INCOMING_BOT_MESSAGE_EXTRA for the
     * bot action.
     */
    public static final String SERVICE_MESSAGE_BOT = "at.teltetia.android.service.SERVICE_MESSAGE_BOT";
    public static final String SERVICE_CLEAR_BADGE = "at.teltetia.android.service.clearBadge";
    public static final String SERVICE_SEND_MESSAGE = "at.teltetia.android.service.sendMessage";
    public static final String SERVICE_READ_MESSAGE = "at.teltetia.android.service.readMessage";
    public static final String SERVICE_DELIVER_MESSAGE = "at.teltetia.android.service.deliverMessage";
    public static final String SERVICE_INIT_SINCH_CLIENT = "at.teltetia.android.service.initSinchClient";
    public static final String SERVICE_INIT_SOCKET = "at.teltetia.android.service.initSocket";
    public static final String SERVICE_BROADCAST = "at.teltetia.android.service.serviceBroadcast";
    public static final String SERVICE_PERMISSION_BROADCAST = "at.teltetia.android.service.servicePermissionBroadcast";
    public static final String SERVICE_SEND_MEDIA = "at.teltetia.android.service.sendMedia";

    public static final String SERVICE_UPLOAD_PREFERENCES = "at.teltetia.android.service.SERVICE_UPLOAD_PREFERENCES";
    public static final String SERVICE_SEND_VOICE = "at.teltetia.android.service.sendVoice";
    public static final String SERVICE_DOWNLOAD_VOICE = "at.teltetia.android.service.downloadVoice";
    public static final String OUTGOING_MESSAGE_EXTRA = "at.teltetia.android.service.message.outgoing";
    public static final String INCOMING_BOT_MESSAGE_EXTRA = "at.teltetia.android.service.INCOMING_BOT_MSG_EXTRA";

    public static final String SERVICE_SEND_PDF = "at.teltetia.android.service.sendPdf";
    public static final String SERVICE_DOWNLOAD_PDF = "at.teltetia.android.service.downloadPDF";

    /**
     * START is a normal broadcast sent when a connect happens during the history period. END is
     * sent sticky from onFetch, so a receiver registered later still gets it.
     */
    public static final String MESSAGE_HISTORY_START = "at.teltetia.android.service.MESSAGE_HISTORY_START";
    public static final String MESSAGE_HISTORY_END = "at.teltetia.android.service.MESSAGE_HISTORY_END";
    /**
     * Extra key under which the notification intents carry the fixed id 100, the same id
     * createNotification passes to notify.
     */
    public static final String NOTIFICATION_ID = "notificationId";
    public static final String NOTIFICATION_MESSAGE_EXTRA = "at.teltetia.android.service.notification.message";
    private static final String TAG = "AstroChatService";
    /**
     * Static, so it stays reachable outside this instance. initSinch tears down any existing
     * client and replaces it on every call.
     */
    public static SinchClient mSinchClient;
    /**
     * Action of the broadcast sent by notifyChatGroupHasChanged when another member changes a
     * group this device already knows.
     */
    public static final String GROUP_UPDATED_REQUEST = "groupUpdated";


    /**
     * Messages shown in the current notification. Its size becomes the launcher badge count. It is
     * cleared when the unread flag in preferences is false or when a clear-badge broadcast
     * arrives.
     */
    private ArrayList<Message> mIncomingMessages = new ArrayList<>();
    /**
     * On API 23 and later, media, audio, PDF and voice messages wait here until
     * SERVICE_PERMISSION_BROADCAST arrives. mPermissionReceiver then drains the list under the
     * service lock.
     */
    private ArrayList<Message> mPendingMediaMessages = new ArrayList<>();
    /**
     * Only ever reset to null here, when the Sinch client reports that it has started.
     */
    private WritableMessage mPendingMessage;

    /**
     * Raw-contact snapshots keyed by the provider's _id. The first scan fills oldRawContacts and
     * later scans fill newRawContacts. The observer diffs the two maps to find inserted, updated
     * and deleted contacts.
     */
    private HashMap<Long, RawContactWrapper> oldRawContacts = new HashMap<>();
    private HashMap<Long, RawContactWrapper> newRawContacts = new HashMap<>();
    /**
     * Holds the peer msisdn at index 0 for handleIncomingMessage and createContactFromNumber, so
     * it must be set before those run. The send receivers overwrite it with the outgoing recipient
     * list.
     */
    private ArrayList<String> mContactsMsisdn;
    private String mUserMsisdn;
    private PreferencesManager mPreferencesManager;
    private EventBus mEventBus = EventBus.getDefault();

    private Socket mSocket;
    /**
     * Fingerprint made by concatenating every raw contact's version column in _id order. An empty
     * string means no scan has recorded one yet.
     */
    private String lastContactsVersions = "";
    /**
     * Tracks whether "connect" has been emitted and not yet answered by "disconnect". It stops
     * repeated connect events from emitting twice.
     */
    private boolean mConnectedSocket = false;


    /**
     * Receives SocketEvent posts from EventBus and drives the same connect/disconnect emits as the
     * socket listeners. Because both paths check and flip mConnectedSocket, only the first of
     * several connect signals emits "connect".
     */
    @Subscribe
    public void onEvent(SocketEvent event){
        Log.d(TAG, event.getmData());
        switch (event.getmEventType()){
            case "USER_CONNECTED":
                if( (mSocket != null) && (!mConnectedSocket) ){
                    mConnectedSocket = true;
                    sendConnectionEvent("connect");
                }
                break;

            case "USER_DISCONNECTED":
                if( (mConnectedSocket) && (mSocket != null)){
                    mConnectedSocket = false;
                    sendConnectionEvent("disconnect");
                }
                break;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mUserMsisdn = mPreferencesManager.getUserMsisdn();
        Log.d(TAG, "Service on start command");

        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Service onCreate");

        if(!mEventBus.isRegistered(this)) {
            mEventBus.register(this);
        }
        mPreferencesManager = PreferencesManager.getInstance(getApplicationContext());
        mUserMsisdn = mPreferencesManager.getUserMsisdn();

        // The device id is written only once, the first time preferences hold an empty value.
        if (mPreferencesManager.getUserDeviceId().isEmpty()) {
            mPreferencesManager.setUserDeviceId(AstroChatUtils.getDeviceId(getApplicationContext()));
        }

        // AdvertisingIdClient blocks while it reaches Play services, so the lookup runs in an
        // AsyncTask. If it fails, the GAID stays empty and the next onCreate tries again.
        if (mPreferencesManager.getUserGaid().isEmpty()) {
            //Fetch the user advertising id (GAID)
            new GetGoogleAdvertisingIdTask().execute();
        }

        // An unregistered user gets no socket here. SERVICE_INIT_SOCKET can start it later through
        // mInitSocketReceiver.
        if (mPreferencesManager.isUserRegistered()) {
            initSocket();
        }

        // notifyForDescendants is true, so changes under any URI below ContactsQuery.CONTENT_URI
        // also trigger onChange.
        getApplicationContext().getContentResolver().registerContentObserver(ContactsQuery.CONTENT_URI, true, contactsObserver);

        setupReceiver( SERVICE_MESSAGE_BOT, mBotResponseReceiver);
        setupReceiver( SERVICE_CLEAR_BADGE, mClearBadgeReceiver);
        setupReceiver( SERVICE_INIT_SINCH_CLIENT, mInitSinchReceiver);
        setupReceiver( SERVICE_INIT_SOCKET, mInitSocketReceiver);
        setupReceiver( SERVICE_SEND_MESSAGE, mRequestToSendMessageReceiver);
        setupReceiver( SERVICE_READ_MESSAGE, mRequestToReadMessageReceiver);
        setupReceiver( SERVICE_DELIVER_MESSAGE, mRequestToDeliverMessageReceiver);
        setupReceiver( SERVICE_SEND_MEDIA, mSendMediaReceiver);
        setupReceiver( SERVICE_UPLOAD_PREFERENCES, mUploadPreferencesReceiver);
        setupReceiver( SERVICE_SEND_VOICE, mSendVoiceReceiver);
        setupReceiver( SERVICE_DOWNLOAD_VOICE, mDownloadVoiceReceiver);
        setupReceiver( SERVICE_SEND_PDF, mSendPdfReceiver);
        setupReceiver( SERVICE_DOWNLOAD_PDF, mDownloadPdfReceiver);
        setupReceiver( SERVICE_PERMISSION_BROADCAST, mPermissionReceiver);

        // On this first call oldRawContacts is empty, so the scan fills the baseline snapshot. It
        // returns false because lastContactsVersions still holds no fingerprint.
        checkContactsInternal();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver( mInitSinchReceiver);
        unregisterReceiver( mInitSocketReceiver);
        unregisterReceiver( mRequestToReadMessageReceiver);
        unregisterReceiver( mRequestToDeliverMessageReceiver);
        unregisterReceiver( mRequestToSendMessageReceiver);
        unregisterReceiver( mClearBadgeReceiver);
        unregisterReceiver( mSendMediaReceiver);
        unregisterReceiver( mUploadPreferencesReceiver);
        unregisterReceiver( mSendVoiceReceiver);
        unregisterReceiver( mDownloadVoiceReceiver);
        unregisterReceiver( mDownloadPdfReceiver);
        unregisterReceiver( mPermissionReceiver);
        unregisterReceiver( mBotResponseReceiver);
        unregisterReceiver( mSendPdfReceiver);

        if (mEventBus != null) {
            mEventBus.unregister(this);
        }

        // Only the listeners are removed. The socket belongs to AstroChatApplication and is not
        // disconnected here.
        if (mSocket != null) {
            removeSocketListeners(mSocket);
        }

        getContentResolver().unregisterContentObserver(contactsObserver);

        Log.d(TAG, "Service onDestroy");

        super.onDestroy();
    }

    /**
     * Gets the application-wide socket, attaches every listener and connects. It is called from
     * onCreate and again for each SERVICE_INIT_SOCKET broadcast.
     */
    private void initSocket(){
        mSocket = AstroChatApplication.getInstance().getmSocket();
        if(mSocket == null){
            Log.d(TAG, "######### socket == NULL ##########");
            return;
        }

        try {
            // Removing first means repeated initSocket calls leave exactly one copy of each
            // listener instead of stacking duplicates that would handle every event several times.
            removeSocketListeners(mSocket);
            mSocket.on(Socket.EVENT_CONNECT, onConnect);
            mSocket.on(Socket.EVENT_DISCONNECT, onDisconnect);
            mSocket.on(Socket.EVENT_CONNECT_ERROR, onConnectError);
            // A connect timeout goes to the same handler as a connect error, so both count as a
            // disconnect.
            mSocket.on(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);
            mSocket.on("FETCH", onFetch);
            mSocket.on("PUSH_ACK", onPushAck);
            mSocket.on("PULL", onPull);
            mSocket.on("PULL_ACK", onPullAck);
            mSocket.on("CLOSE_CONNECTION", onCloseConnection);
            mSocket.on("JOIN", onJoin);
            mSocket.on("LEAVE", onLeave);
            mSocket.connect();
        } catch(Exception e) {
            Log.d(TAG, "socket.io initialization failed");
            e.printStackTrace();
        }

    }

    /**
     * Disconnects the application socket and detaches only the four connection-state listeners.
     * The FETCH, PULL and other message listeners stay attached.
     */
    private void terminateSocket(){
        Socket socket = AstroChatApplication.getInstance().getmSocket();
        socket.disconnect();
        try {
            socket.off(Socket.EVENT_CONNECT, onConnect);
            socket.off(Socket.EVENT_DISCONNECT, onDisconnect);
            socket.off(Socket.EVENT_CONNECT_ERROR, onConnectError);
            socket.off(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);
        } catch(Exception e) {
            Log.d(TAG, "socket.io termination failed");
            e.printStackTrace();
        }
    }

    /**
     * socket.off matches by listener instance, so this only works because the listener fields are
     * created once per service and never reassigned.
     */
    private void removeSocketListeners(Socket socket) {
        socket.off(Socket.EVENT_CONNECT, onConnect);
        socket.off(Socket.EVENT_DISCONNECT, onDisconnect);
        socket.off(Socket.EVENT_CONNECT_ERROR, onConnectError);
        socket.off(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);
        socket.off("FETCH", onFetch);
        socket.off("PUSH_ACK", onPushAck);
        socket.off("PULL", onPull);
        socket.off("PULL_ACK", onPullAck);
        socket.off("CLOSE_CONNECTION", onCloseConnection);
        socket.off("JOIN", onJoin);
        socket.off("LEAVE", onLeave);
    }

    /**
     * Rebuilds the Sinch client for the given user id. It does nothing when the id is empty or the
     * user is not registered.
     */
    public void initSinch(Context context, String user) {
        if (TextUtils.isEmpty(user)) {
            return;
        }

        if (!mPreferencesManager.isUserRegistered()) {
            return;
        }

        // Stops and terminates any previous client before building a new one. When no client
        // exists yet, the first call throws, the exception is logged, and the code goes straight
        // to building.
        try {
            mSinchClient.stopListeningOnActiveConnection();
            mSinchClient.stop();
            mSinchClient.terminate();
            mSinchClient = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        mSinchClient = Sinch.getSinchClientBuilder()
                            .context(context)
                            .applicationKey("YOUR_SINCH_APPLICATION_KEY")
                            .applicationSecret("YOUR_SINCH_APPLICATION_SECRET")
                            .environmentHost("clientapi.sinch.com")
                            .userId(user)
                            .build();

        // Enables calling and keeps the active connection open in the background without push
        // notifications. The listener is added before start() so the started callback cannot be
        // missed.
        mSinchClient.setSupportCalling(true);
        mSinchClient.setSupportActiveConnectionInBackground(true);
        mSinchClient.setSupportPushNotifications(false);
        mSinchClient.startListeningOnActiveConnection();

        // Each callback mirrors the client state into preferences through setSinchRunning, which
        // other code can read without touching the static client.
        mSinchClient.addSinchClientListener(new SinchClientListener() {
            @Override
            public void onClientStarted(SinchClient client) {

                System.out.println("Sinch Started with MsISDN:" + mUserMsisdn);
                mPreferencesManager.setSinchRunning(true);

                //drop any pending message
                if (mPendingMessage != null) {
                        mPendingMessage = null;
                }
            }

            @Override
            public void onClientStopped(SinchClient client) {
                System.out.println("Sinch Stopped....");
                mPreferencesManager.setSinchRunning(false);
            }

            @Override
            public void onClientFailed(SinchClient client, SinchError error) {
                Log.e(TAG, error.toString());
                mPreferencesManager.setSinchRunning(false);
                System.out.println("Sinch Failed....");
            }

            @Override
            public void onRegistrationCredentialsRequired(SinchClient client, ClientRegistration clientRegistration) {
                System.out.println("onRegistrationCredentialsRequired Failed....");
            }

            @Override
            public void onLogMessage(int level, String area, String message) {

            }
        });

        mSinchClient.start();
    }

    /**
     * Group messages are stored, queued for media download and notified without any contact
     * checks. One-to-one messages rely on mContactsMsisdn.get(0) as the peer. If that peer is
     * blocked, the message is dropped without storing or notifying.
     */
    protected synchronized void handleIncomingMessage(Message message) {
        if (message.isGroupMessage()) {
            storeMessage(message);
            checkPermissionsStatus(message);
            handleNotificationCases(message);
        } else if (!AstroQueries.isBlockedMsisdn(getApplicationContext(), mContactsMsisdn.get(0))) {
            Contact contact = AstroQueries.queryContactWithPhoneNumber(getApplicationContext(), mContactsMsisdn.get(0));
            // An unknown number gets a contact row made from the number itself. A known contact
            // that is not flagged as an app user gets a fresh match request to refresh that flag.
            if (contact == null) {
                createContactFromNumber();
            } else {
                if (!contact.isAstroUser) {
                    createUserMatchRequest(mContactsMsisdn.get(0));
                }
            }

            // Incoming images and voice notes start as PENDING. DownloadImageTask or
            // DownloadAudioTask later move them to RECEIVED, DOWNLOADED or FAILED.
            if ((message.isMedia() || message.isVoice()) && message.incoming) {
                message.setMessageStatus(Message.MessageState.PENDING.name());
            }
            storeMessage(message);
            checkPermissionsStatus(message);
            handleNotificationCases(message);
        }
    }

    /**
     * Builds a contact whose name, number and msisdn are all the raw peer number from
     * mContactsMsisdn, with the mobile type label. It stores the contact and then requests a user
     * match for it.
     */
    protected synchronized void createContactFromNumber(){
        Contact contact = new Contact();
        String number = mContactsMsisdn.get(0);

        contact.msisdn = number;
        contact.contactNumber = number;
        contact.name = number;
        contact.numberType = getResources().getString(R.string.phonenumber_type_mobile);

        AstroDBOperations.insertAstroContact(getApplicationContext(), contact);
        createUserMatchRequest(contact.msisdn);

    }

    /**
     * Writes the message and, if missing, its conversation. Groups and one-to-one chats take
     * different paths.
     */
    protected synchronized void storeMessage(Message message) {
        if (message.isGroupMessage()) {

            // The conversation id is resolved before any insert, so the message row and the
            // conversation row end up with the same id. An empty result keeps the message's own
            // id.
            String id = resolveGroupConversationId(message);
            message.conversationId = id.isEmpty() ? message.conversationId : id;

            insertMessageIfMissing(message);
            insertConversationIfMissing(message, null);

            //check if the group exists
            Group group = AstroQueries.queryGroupById(getApplicationContext(), message.conversationId);
            // The group row is refreshed from the message only when the group already exists. The
            // UI is told about the change only for messages from other members, not for this
            // user's own messages.
            if (group != null) {
                AstroDBOperations.updateGroupToDB(getApplicationContext(), message);
                if (!message.senderMsisdn.equals(mUserMsisdn)) {
                    notifyChatGroupHasChanged(message.conversationId);
                }
            }

        } else {
            String msisdn;
            // The peer is the sender for incoming messages and the first recipient for outgoing
            // ones. For example, an outgoing message to ["A","B"] is filed under A.
            if (message.incoming) {
                msisdn = message.senderMsisdn;
            }else{
                msisdn = message.recipientMsisdn.get(0);
            }

            Contact contact = AstroQueries.queryContactWithPhoneNumber(getApplicationContext(), msisdn);

            // Nothing is stored when the peer has no contact row. This is why
            // handleIncomingMessage creates the contact first.
            if (contact != null) {
                // Messages with the contact whose msisdn equals this fixed number have their text
                // replaced by JsonParser.parseBotMessage before storing.
                if( contact.msisdn.equalsIgnoreCase(String.valueOf(43753)) ){
                    message.text = JsonParser.parseBotMessage( getApplicationContext(), message);
                }
                insertConversationIfMissing(message, contact);
                insertMessageIfMissing(message);
            }
        }
    }

    /**
     * Skips the insert when a row with the same message id already exists, so a message pulled
     * twice is stored once.
     */
    protected synchronized void insertMessageIfMissing(Message message) {
        if (!AstroQueries.queryMessageExists(getApplicationContext(), message.id)) {
            AstroDBOperations.insertAstroMessageToDB(getApplicationContext(), message, message.conversationId);
        }
    }
    /**
     * A null contact selects the group branch, which stores the group name and recipient list. Any
     * other call must pass a non-null contact, because its msisdn and name become the
     * conversation's peer.
     */
    protected synchronized void insertConversationIfMissing(Message message, Contact contact) {
        if (!AstroQueries.queryConversationExists(getApplicationContext(), message.conversationId)) {
            // New Group conversation
            if (message.isGroupMessage() && contact == null) {
                AstroDBOperations.insertConversationGroupToDB(getApplicationContext(), message.conversationId, message.group.mGroupName, message.recipientMsisdn);
            } else {
                AstroDBOperations.insertConversationToDB(getApplicationContext(), message.conversationId, contact.msisdn, contact.name);
            }
        }
    }

    /**
     * Returns an empty string when the message's conversation already exists or when no
     * conversation has the same participants. Otherwise it returns the matching conversation's id
     * and also writes it into the message. For example, unknown id "g2" whose participants match
     * conversation "g1" yields "g1".
     */
    protected synchronized String resolveGroupConversationId(Message message){
        String id = "";
        if (!AstroQueries.queryConversationExists(getApplicationContext(), message.conversationId)) {
            // Matches on the recipient list, so a group recreated with a new id is folded into the
            // existing conversation instead of opening a second one.
            id = AstroQueries.participantsAlreadyInGroup(getApplicationContext(), message.recipientMsisdn);
            if (id.isEmpty()) {
                //No existing conversation with these participants: insert the group from the message if it is missing
                Group group = AstroQueries.queryGroupById(getApplicationContext(), message.group.mId);
                if (group == null) {
                    AstroDBOperations.insertGroupToDB(getApplicationContext(), message);
                }
            } else {
                //An existing conversation was found, so the message takes its conversationId
                message.conversationId = id;
            }
        }
        return id;
    }
    /**
     * Scans all raw contacts and records their state in one of the two snapshot maps. Returns true
     * only when the new version fingerprint differs from the previous one. For example, versions 3
     * and 7 give "37"; an edit that bumps 7 to 8 gives "38", which differs, so the result is true.
     */
    private boolean checkContactsInternal() {
        boolean contactsChanged = false;
        Cursor cursor = null;

        try {
            // Sorting by _id keeps the fingerprint order stable between scans. Without it, equal
            // data could produce different strings.
            cursor = getApplicationContext().getContentResolver().query(
                    ContactsContract.RawContacts.CONTENT_URI,
                    new String[]{
                            "version",
                            "_id",
                            "deleted",
                            "display_name"},
                    null,
                    null,
                    "_id"
            );

            StringBuilder builder = new StringBuilder();
            //update the first time
            Boolean updateOldEntries = (oldRawContacts.size() == 0);


            while (cursor != null && cursor.moveToNext()) {
                builder.append(cursor.getString(cursor.getColumnIndex("version")));
                long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                int version = cursor.getInt(cursor.getColumnIndexOrThrow("version"));
                int deleted = cursor.getInt(cursor.getColumnIndexOrThrow("deleted"));
                String display = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));

                if (updateOldEntries) {
                    oldRawContacts.put(id, new RawContactWrapper(version, deleted, display));
                } else {
                    newRawContacts.put(id, new RawContactWrapper(version, deleted, display));
                }

            }

            String lastVersion = builder.toString();
            System.out.println("Old contacts version " + lastContactsVersions);
            System.out.println("New contacts version " + lastVersion);


            // With no earlier fingerprint, a difference cannot be detected, so the first scan
            // always reports no change.
            if (lastContactsVersions.length() == 0) {
                //No previous versions recorded yet.
                contactsChanged = false;
            } else if (!lastContactsVersions.equals(lastVersion)) {
                //Versions differ, so some contacts changed.

                contactsChanged = true;

            }
            // The fingerprint is kept both in the field and in preferences, because onChange
            // reloads the field from preferences before each comparison.
            lastContactsVersions = lastVersion;
            mPreferencesManager.setContactsVersions(lastContactsVersions);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (cursor != null)
                    cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return contactsChanged;
    }
    /**
     * The Handler is created on the thread that builds the service, so onChange runs there. Each
     * change rescans raw contacts, turns the snapshot diff into INSERT, UPDATE or DELETE actions,
     * applies them to the local contact table and broadcasts each updated contact.
     */
    ContentObserver contactsObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(final boolean selfChange) {
            boolean contactsChanged = false;

            // Reloads the persisted fingerprint so the comparison is against the last stored scan,
            // not only this instance's memory.
            lastContactsVersions = mPreferencesManager.getContactsVersions();
            contactsChanged = checkContactsInternal();

            if (!contactsChanged) {
                System.out.println("Contacts reload false");
                return;
            }

            if (newRawContacts.size() != 0) {
                ArrayList<ContactAction> actions = new ArrayList<ContactAction>();
                // A larger new snapshot counts as an insert. Only the first id missing from the
                // old map becomes an action, because the loop breaks after it.
                if (oldRawContacts.size() < newRawContacts.size()) {

                    //This is Insert action
                    for (Long id : newRawContacts.keySet()) {
                        if (oldRawContacts.get(id) == null) {
                            actions.add(new ContactAction(id, AstroChatService.Actions.INSERT.ordinal(), newRawContacts.get(id)));
                            break;
                        }
                    }

                } else {
                    //this contains both update and delete
                    for (Long id : newRawContacts.keySet()) {
                        // Each id whose version grew becomes DELETE when the provider's deleted
                        // flag is 1 and UPDATE otherwise. An id missing from the old map throws
                        // here; the exception is logged and that id is skipped.
                        try {
                            if (oldRawContacts.get(id).mVersion < newRawContacts.get(id).mVersion) {

                                if (newRawContacts.get(id).mDeleted == 1) {
                                    actions.add(new ContactAction(id, AstroChatService.Actions.DELETE.ordinal(), newRawContacts.get(id)));
                                } else {
                                    actions.add(new ContactAction(id, AstroChatService.Actions.UPDATE.ordinal(), newRawContacts.get(id)));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }

                // The baseline moves forward only when an action was found, so the next change is
                // compared against this scan.
                if (actions.size() > 0) {

                    oldRawContacts.clear();
                    oldRawContacts = (HashMap<Long, RawContactWrapper>) newRawContacts.clone();
                }

                for (ContactAction action : actions) {
                    Actions whichAction = Actions.values()[action.mAction];
                    //stays true unless a contact to work on was found
                    boolean error = true;
                    Contact mContact = null;


                    // A deleted raw contact has no data rows left, so the local contact is looked
                    // up by its last display name. Without a name or a match, the action counts as
                    // an error.
                    if (action.mAction == AstroChatService.Actions.DELETE.ordinal()) {

                        if (action.mrawcontact.mDisplayName != null) {
                            mContact = AstroQueries.queryContactWithDiplayName(getApplicationContext(), action.mrawcontact.mDisplayName);
                        }
                        if (mContact != null) {
                            error = false;
                        }
                    } else {

                        // For inserts and updates, the phone data rows of this raw contact are
                        // read again. Each number that normalizes to a valid international mobile
                        // number is written to the local table.
                        mContact = new Contact();
                        String selection = "raw_contact_id=?";
                        String[] selectionArgs = new String[]{String.valueOf(action.mContactId)};
                        Cursor newCursor = getApplicationContext().getContentResolver().query(
                                ContactsQuery.CONTENT_URI,
                                ContactsQuery.PROJECTION,
                                selection,
                                selectionArgs,
                                ContactsQuery.SORT_ORDER);

                        try {
                        if (newCursor != null && newCursor.moveToFirst()) {

                            while (!newCursor.isAfterLast()) {

                                String msisdn = newCursor.getString(newCursor.getColumnIndexOrThrow("data1"));
                                msisdn = AstroChatUtils.validatePhoneNumber(getApplicationContext(), msisdn);

                                if (AstroChatUtils.isValidInternationalMobileNumber(msisdn)) {

                                    String lookupKey = newCursor.getString(newCursor.getColumnIndexOrThrow(
                                            "lookup"));

                                    String contactName = newCursor.getString(newCursor.getColumnIndexOrThrow(
                                            "display_name"));

                                    // Before Honeycomb the thumbnail column does not exist, so the
                                    // row _id is stored in photoUri instead.
                                    String photoUri = newCursor.getString(newCursor.getColumnIndexOrThrow(
                                            Utils.hasHoneycomb() ? "photo_thumb_uri" : "_id"));


                                    int numberType = newCursor.getInt(newCursor.getColumnIndex("data2"));

                                    mContact.name = contactName;
                                    mContact.contactNumber = newCursor.getString(newCursor.getColumnIndexOrThrow("data1"));
                                    mContact.msisdn =  msisdn;
                                    mContact.photoUri = photoUri;
                                    mContact.lookupKey = lookupKey;
                                    mContact.isAstroUser = false;
                                    mContact.numberType = AstroChatUtils.getPhoneType(getApplicationContext(), numberType);
                                    Contact contactFromDB = AstroQueries.queryContactWithPhoneNumber(getApplicationContext(), mContact.msisdn);

                                    // A new msisdn is inserted and gets a match request. An
                                    // existing one is updated but keeps its isAstroUser flag, so
                                    // the edit does not reset it. A contact marked deleted is
                                    // restored.
                                    if (contactFromDB == null) {
                                        AstroDBOperations.insertAstroContact(getApplicationContext(), mContact);
                                        createUserMatchRequest(mContact.msisdn);
                                        error = false;
                                    } else {
                                        mContact.isAstroUser = contactFromDB.isAstroUser;
                                        AstroDBOperations.updateAstroContact(getApplicationContext(), mContact);

                                        if (AstroQueries.contactIsMarkedDeleted(getApplicationContext(), mContact.msisdn))
                                            AstroDBOperations.restoreAstroDeletedContact(getApplicationContext(), new String[]{mContact.msisdn});

                                        error = false;
                                    }

                                }
                                newCursor.moveToNext();
                            }
                        }
                        } finally {
                            if (newCursor != null) {
                                newCursor.close();
                            }
                        }
                    }

                    // mContact holds the last valid number read above. INSERT needs no further
                    // write, UPDATE writes that contact once more, and DELETE keeps the row but
                    // shows the number as the name and clears the lookup key.
                    if (!error) {
                        switch (whichAction) {
                            case INSERT:
                                //stored, with its match request, while reading its numbers above
                                break;
                            case UPDATE:
                                AstroDBOperations.updateAstroContact(getApplicationContext(), mContact);
                                break;
                            case DELETE:
                                //update your database
                                mContact.name = mContact.contactNumber;
                                mContact.lookupKey = "";
                                AstroDBOperations.updateAstroContact(getApplicationContext(), mContact);
                                break;
                        }

                        //updating the UI with the new Contact information
                        Intent mIntent = new Intent("astroContactUpdated");
                        mIntent.putExtra("contactMsisdn", mContact);
                        sendBroadcast(mIntent);
                    } else {
                        // A contact with no usable number, or a delete with no local match, ends
                        // the whole pass, so any actions after it are not applied.
                        return;
                    }

                } //contacts for
            } //contact not empty
        }
    };
    /**
     * Registers dynamically, so each receiver lives only as long as the service. The maximum
     * priority only affects ordering when the broadcast is ordered.
     */
    private void setupReceiver( String action, BroadcastReceiver receiver){
        IntentFilter intentFilter = new IntentFilter(action);
        intentFilter.setPriority(Integer.MAX_VALUE);
        registerReceiver(receiver, intentFilter);
    }
    /**
     * socket.io calls these listeners on its own thread. Each one flips mConnectedSocket only on a
     * real change, so repeated connect or disconnect signals emit once.
     */
    private Emitter.Listener onConnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(!mConnectedSocket) {
                mConnectedSocket = true;
                Log.d(TAG, "######### on connected ##########");
                sendConnectionEvent("connect");
            }
        }
    };
    private Emitter.Listener onDisconnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(mConnectedSocket) {
                Log.d(TAG, "######### on disconnected ##########");
                mConnectedSocket = false;
                sendConnectionEvent("disconnect");
            }
        }
    };
    /**
     * A connect error or timeout while connected is handled like a disconnect. While already
     * disconnected it does nothing.
     */
    private Emitter.Listener onConnectError = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(mConnectedSocket) {
                Log.d(TAG, "######### on connection error ##########");
                mConnectedSocket = false;
                sendConnectionEvent("disconnect");
            }
        }
    };
    private Emitter.Listener onFetch = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            try {
                // The payload must be a JSONObject. Any other type throws, the exception is logged
                // and no END broadcast is sent.
                JSONObject obj = (JSONObject)args[0];
                Log.d(TAG, "######### onFetch ##########");
                Log.d(TAG, "onFetch" + obj);
                // The server answers FETCH once it has pulled everything queued: the history is in.
                // Sticky, so that the import screen gets it even when it opens afterwards.
                sendStickyBroadcast(new Intent(MESSAGE_HISTORY_END));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * The server echoes the id of a pushed receipt. Removing it from the read-notice set lets a
     * later read request for the same id be emitted again.
     */
    private Emitter.Listener onPushAck = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            try {
                final String id = args[0].toString();
                mPreferencesManager.removeReadNoticeItem(id);
                Log.d(TAG, "######### on pushAck ########## -> " + args[0].toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * The PULL_ACK goes out before the payload is handled, so the server gets its acknowledgement
     * even when parsing or storing fails. A payload with "text" is a chat message, one with
     * "typing" is a typing update, and anything else is treated as a status receipt.
     */
    private Emitter.Listener onPull = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            try {
                JSONObject obj = (JSONObject)args[0];
                Log.d(TAG, "######### onPull #########");
                Log.d(TAG, obj.toString());

                sendPullAck(obj);

                if(obj.has("text")){
                    //store message and send to UI
                    unpackIncomingMessage(obj);
                }else if((obj.has("typing"))){
                    handleTypingState(obj);
                }else {
                    handleReadDeliverMessage(obj);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Emitter.Listener onPullAck = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            try {
                Log.d(TAG, "######### on pushAck ######### -> ");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Clears the flag without emitting "disconnect", so the next connect signal emits "connect"
     * and FETCH again.
     */
    private Emitter.Listener onCloseConnection = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            mConnectedSocket = false;
        }
    };
    /**
     * JOIN and LEAVE payloads are only cast and logged. A payload that is not a JSONObject is
     * caught and logged.
     */
    private Emitter.Listener onJoin = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            try {
                JSONObject obj = (JSONObject)args[0];
                Log.d(TAG, "######### on join #########");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    private Emitter.Listener onLeave = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            try {
                JSONObject obj = (JSONObject)args[0];
                Log.d(TAG, "######### on leave #########");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    /**
     * On API 23 and later, every audio, image, PDF or voice message, incoming or outgoing, is
     * queued and a permission request is posted on EventBus. The download waits for
     * SERVICE_PERMISSION_BROADCAST. Below 23, every message goes straight to
     * downloadIncomingMediaMsg, which does its own filtering.
     */
    private void checkPermissionsStatus(Message message) {

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){

            //Media messages need storage permissions before downloading
            if( (message.isAudio()) ||
                    (message.isMedia()) ||
                    (message.isPDF())   ||
                    (message.isVoice()  ) ){
                mPendingMediaMessages.add(message);
                ServicePermissionEvent event = new ServicePermissionEvent();
                event.setmRequiredPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"});
                EventBus.getDefault().post(event);
            }

        }else {
            downloadIncomingMediaMsg(message);
        }
    }


    /**
     * Each type is fetched only for incoming messages and only when mobile data is allowed or
     * Wi-Fi is connected. Otherwise the message keeps its PENDING state until a manual download
     * request arrives.
     */
    private void downloadIncomingMediaMsg(Message message) {

        // Images go through DownloadImageTask on the thread pool, which also saves them locally
        // and marks them RECEIVED.
        if (message.isMedia() && message.incoming) {
            if( mPreferencesManager.isMobileDataEnabled() || AstroChatUtils.isConnectedToWifi(getApplicationContext()) ) {
                loadImageFromUrlAndSaveLocally(getApplicationContext(), message);
            }
        }

        if( (message.isVoice()) && (message.incoming) ) {
            //queue request to download voice message
            if( mPreferencesManager.isMobileDataEnabled() || AstroChatUtils.isConnectedToWifi(getApplicationContext()) ) {

                //Update db
                AstroDBOperations.updateAstroMessageStatus(getApplicationContext(), message.id, Message.MessageState.PENDING);
                // For voice notes the file is named from the current time, so the text passed here
                // is only used as the file name for audio messages.
                new DownloadAudioTask(message.url, message, MESSAGE_TYPE.VOICE_MSG.name(), message.text).execute();

            }
        }

        if( (message.isAudio()) && (message.incoming) ) {
            //queue request to download audio message
            if( mPreferencesManager.isMobileDataEnabled() || AstroChatUtils.isConnectedToWifi(getApplicationContext()) ) {
                //Update db
                AstroDBOperations.updateAstroMessageStatus(getApplicationContext(), message.id, Message.MessageState.PENDING );
                new DownloadAudioTask(message.url, message, MESSAGE_TYPE.AUDIO_MSG.name(), message.text).execute();
            }
        }

        if( (message.isPDF()) && (message.incoming) ) {
            //queue request to download pdf message
            if( mPreferencesManager.isMobileDataEnabled() || AstroChatUtils.isConnectedToWifi(getApplicationContext()) ) {
                //Update db
                AstroDBOperations.updateAstroMessageStatus(getApplicationContext(), message.id, Message.MessageState.PENDING);
                new DownloadPdfTask(message).execute();
            }
        }
    }
    /**
     * With the screen off, the screen is woken and any message is notified. With the screen on, a
     * group message is notified unless its group is the active chat, and a one-to-one message only
     * when it is incoming and its sender is not the active chat user. For example, with active
     * user "X", an incoming message from X shows nothing.
     */
    private void handleNotificationCases(Message message) {
        //notify only when notifications are enabled and the message is not an sms
        if (mPreferencesManager.isNotificationEnabled() && !message.isSMS()) {
            //if screen is off, then activate screen to show notification
            if (!AstroChatUtils.isScreenOn(getApplicationContext())) {
                AstroChatUtils.wakeScreen(getApplicationContext());
                createNotification(message);
            } else {
                //screen is on: notify unless the message belongs to the active chat
                String currentUser = mPreferencesManager.getActiveChatUser();
                String currentGroup = mPreferencesManager.getActiveChatGroup();

                //Handle group message
                if (message.isGroupMessage()) {
                    if (!message.group.mId.equals(currentGroup)) {
                        createNotification(message);
                    }
                } else {
                    //Incoming message case
                    if (currentUser == null || !currentUser.equals(message.senderMsisdn)) {
                        if (message.incoming) {
                            createNotification(message);
                        }
                    }
                }
            }
        }
    }
    /**
     * Parse or lookup failures are logged and the typing state is left unchanged.
     */
    private void handleTypingState(JSONObject object){

        try{
            TypingEvent typingEvent = TypingEvent.fromJson(object);
            updateConversationTyping(typingEvent.getConversationId(), typingEvent.getSenderMsisdn(), typingEvent.isTyping());

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * optString returns an empty string for missing fields, so such a payload matches neither
     * state. Any status other than READ or DELIVERED, compared without case, is also ignored.
     */
    private void handleReadDeliverMessage(JSONObject object){

        String status = object.optString("messageStatus");
        String id = object.optString("id");
        if( status.equalsIgnoreCase(Message.MessageState.READ.name())){
            updateMessageStatus( id, Message.MessageState.READ);
        }else if( status.equalsIgnoreCase(Message.MessageState.DELIVERED.name())){
            updateMessageStatus( id, Message.MessageState.DELIVERED);
        }
    }

    /**
     * The typing flag is stored per msisdn in the conversation's map, persisted, and then posted
     * on EventBus for the open chat screen. An unknown conversation id changes nothing and posts
     * nothing.
     */
    public void updateConversationTyping(String conversationId, String msisdn, boolean isTyping) {
        Conversation conversation = AstroQueries.queryConversationById(getApplicationContext(), conversationId);
        if(conversation!=null) {
            conversation.typingMap.put(msisdn, isTyping);
            AstroDBOperations.updateConversationTypingStatus(getApplicationContext(), conversationId, conversation.typingMap);

            notifyTypingStatus(conversationId, msisdn, isTyping);
        }
    }

    /**
     * Parses a PULL chat payload and works out the peer or group recipients. It sends a DELIVERED
     * receipt back over the socket and then hands the message to handleIncomingMessage. A parse
     * failure or an empty normalized sender drops the message without a receipt.
     */
    private synchronized void unpackIncomingMessage(JSONObject object) {
        Message message = null;
        String senderNumber = "";
        try {
            message = MessageEventParser.parseIncomingMessageEvent(getApplicationContext(), mUserMsisdn, object.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (message == null) {
            Log.d(TAG, "onIncomingMessage:chat message is null");
            return;
        }
        try {
            senderNumber = AstroChatUtils.validatePhoneNumber(getApplicationContext(), message.senderMsisdn);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if ((senderNumber == null) || senderNumber.isEmpty()) {
            Log.d(TAG, "onIncomingMessage:sender number is empty");
            return;
        }

        //store contact/group info
        if (message.group == null) {
            // When the recipient is this user, the peer is the sender; otherwise it is the
            // recipient. For example, a message from B to this user yields [B], which
            // handleIncomingMessage then reads as the peer.
            String recipientNumber = AstroChatUtils.validatePhoneNumber(getApplicationContext(), message.recipientMsisdn.get(0));
            String msisdnForContact = recipientNumber.equalsIgnoreCase(mUserMsisdn) ? senderNumber : recipientNumber;
            mContactsMsisdn = new ArrayList<>(Collections.singletonList(msisdnForContact));
        }else {
            // For groups, the recipients come from the group, so later code sees the whole member
            // list instead of the single address in the payload.
            message.recipientMsisdn = message.group.getmRecipientsMsisdnList();
        }

        //send DELIVER message
        if (message.group == null) {
            // The receipt reuses the message id, addresses the original sender and puts the
            // original recipient in the sender slot. For groups, it addresses every participant
            // except this user.
            mSocket.emit("PUSH", new Message(message.id, new ArrayList<>(Collections.singletonList(message.senderMsisdn)), message.recipientMsisdn.get(0), Message.MessageState.DELIVERED.name()).toJson());
        } else {
            mSocket.emit("PUSH", new Message(message.id, AstroChatUtils.removeMySelfFromParticipants(getApplicationContext(), message.group.getmParticipantsMsisdnList()), mPreferencesManager.getUserMsisdn(), "DELIVERED").toJson());
        }

        // Sets DELIVERED by id before handleIncomingMessage stores the message. The stored row
        // then follows the state held in the parsed message.
        AstroDBOperations.updateAstroMessageStatus(getApplicationContext(), message.id, Message.MessageState.DELIVERED);
        handleIncomingMessage(message);
    }

    /**
     * Asks the server whether a single number belongs to an app user, sending {"users":[number]}.
     * Nothing is sent while AstroChatUtils reports that the history period has not finished.
     */
    private void createUserMatchRequest(String number) {
            if (AstroChatUtils.sinchHistoryPeriodHasFinished(getApplicationContext())) {
                JSONArray phonenumbers = new JSONArray();
                phonenumbers.put(number);

                JSONObject postObject = new JSONObject();
                try {
                    postObject.put("users", phonenumbers);

                    JsonRequestManager.getInstance(getApplicationContext()).createMatchUsersRequest(contactsAstroMatchRequestSuccessListener(), contactsAstroMatchRequestErrorListener(), postObject);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
    }


    /**
     * Adds the message to the running unread list and shows one notification with the fixed id
     * 100, so each call replaces the previous one. The chat-opening intent carries every
     * accumulated message, while the mark-as-read action carries only this latest one.
     */
    private void createNotification(Message message) {

        // When preferences say the notification holds no unread messages (for example after a
        // clear-badge broadcast), the list restarts from this message.
        if (!mPreferencesManager.haveUnreadMessagesInNotification()) {
            mIncomingMessages.clear();
        }

        //save unread messages
        mIncomingMessages.add(message);
        mPreferencesManager.setHaveUnreadMessagesInNotification(true);

        try {
            // The badge shows the number of accumulated messages. For example, three unread
            // messages give a badge of 3.
            ShortcutBadger.applyCountOrThrow(getApplicationContext(), mIncomingMessages.size());
        } catch (ShortcutBadgeException e) {
            e.printStackTrace();
        }

        Contact contact = AstroQueries.queryContactWithPhoneNumber(getApplicationContext(), message.senderMsisdn);
        Conversation conversation = AstroQueries.queryConversationById(getApplicationContext(), message.conversationId);

        Intent notificationIntent = new Intent(this, ChatActivity.class);
        notificationIntent.putParcelableArrayListExtra(NOTIFICATION_MESSAGE_EXTRA, mIncomingMessages);

        //Handle group message
        if (message.isGroupMessage()) {
            notificationIntent.putExtra("groupContacts", message.group);
        } else {
            notificationIntent.putExtra("contactMsisdn", contact);
        }

        notificationIntent.putExtra("conversationId", conversation);
        notificationIntent.putExtra(NOTIFICATION_ID, 100);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(notificationIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent and replaces its
        // extras, so the notification always opens with the latest message list.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        //to set as read
        Intent notificationReadNoticeIntent = new Intent(getApplicationContext(), NotificationReadNoticeIntentService.class);
        notificationReadNoticeIntent.putExtra("ReadNoticeMessage", message);
        notificationReadNoticeIntent.putExtra(NOTIFICATION_ID, 100);
        PendingIntent pIntent = PendingIntent.getService(getApplicationContext(), 0, notificationReadNoticeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_stat_notification)
                        .setAutoCancel(true)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .addAction(R.drawable.ic_reply, "reply", pendingIntent)
                        .addAction(R.drawable.ic_markread, "mark as read", pIntent);

        String name = null;
        String msisdn;

        // A sender without a contact row makes this lookup throw. The exception is ignored and
        // name stays null.
        try {
            name = AstroQueries.queryContactWithPhoneNumber(getApplicationContext(), message.senderMsisdn).name;
        } catch (Exception e) {
        }

        try {
            // A missing or purely numeric name falls back to the sender number with a leading "00"
            // turned into "+". For example, "00111" becomes "+111: ".
            if(name==null || StringUtils.isNumeric(name)){
                msisdn = message.senderMsisdn.replaceFirst("^00", "+");
                msisdn = msisdn + ": ";
            }else{
                msisdn = name + ": ";
            }
        } catch (Exception e) {
            msisdn = "";
            e.printStackTrace();
        }

        // Non-text messages show a type label instead of their raw text. Html.fromHtml turns the
        // numeric character references into emoji.
        String text = message.text;
        if (message.isMedia()) {
            text = String.valueOf(Html.fromHtml("&#128247; " + getResources().getString(R.string.chat_adapter_image)));
        } else if (message.isVCard()) {
            text = String.valueOf(Html.fromHtml("&#128100; " + getResources().getString(R.string.activity_chat_menu_send_contact)));
        } else if (message.isLocation()) {
            text = getResources().getString(R.string.activity_chat_menu_send_location);
        } else if (message.isVoice()) {
            text = String.valueOf(Html.fromHtml("&#x1f3a4; " + getResources().getString(R.string.activity_chat_image_status_voice)));
        } else if (message.isAudio()) {
            text = String.valueOf(Html.fromHtml("&#128264; " + getResources().getString(R.string.activity_chat_image_status_audio) + ": "+ message.text));
        } else if (message.isPDF()) {
            text = String.valueOf(Html.fromHtml("&#x1F4C4; " + getResources().getString(R.string.activity_chat_image_status_file) + ": " + message.text));
        } else if (message.hasGroupActionEvent()){
            // The group action text is built from the group event. mAdmin stays null when this
            // user is the admin; otherwise it is the admin's contact row.
            String userMsisdn = PreferencesManager.getInstance(getApplicationContext()).getUserMsisdn();
            boolean isAdmin = message.group.mAdminMsisdn.equals(userMsisdn);
            Contact mAdmin = null;
            if (!isAdmin) {
                String adminMsisdn = message.group.mAdminMsisdn;
                mAdmin = AstroQueries.queryContactWithPhoneNumber(getApplicationContext(), adminMsisdn);
            }
             text = AstroChatUtils.getGroupActionByType(getApplicationContext(), message.group.getEventAction(),message.group, message, mAdmin, isAdmin);
        }

        //If it's a group then show the group name
        mBuilder.setContentTitle(message.isGroupMessage() ? "(" + message.group.mGroupName + ") " + msisdn : msisdn)
                .setContentText(text)
                .setTicker(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text));

        // Gets an instance of the NotificationManager service
        NotificationManagerCompat mNotifyMgr = NotificationManagerCompat.from(this);
        mNotifyMgr.notify(100, mBuilder.build());
    }

    /**
     * Read receipts only need a sender. Every other message needs recipients, has this user
     * removed from them and is stored before sending. If the socket is missing or not connected,
     * the message is marked FAILED and not retried. Otherwise it is emitted as PUSH and set to the
     * given state.
     */
    private void sendMessage(Message message, Message.MessageState state) {
        if (message.isRead()) {
            if ((message.senderMsisdn == null) || message.senderMsisdn.isEmpty()) {
                return;
            }
        } else {
            if ((message.recipientMsisdn == null) || message.recipientMsisdn.isEmpty()) {
                return;
            }
            //Remove my own msisdn from recipientMsisdn list
            if (message.isGroupMessage()) {
                // Group messages take their recipients from the group's recipient list rather than
                // from the incoming list.
                message.recipientMsisdn = AstroChatUtils.removeMySelfFromParticipants(getApplicationContext(), message.group.mRecipientsMsisdnList);
            } else {
                message.recipientMsisdn = AstroChatUtils.removeMySelfFromParticipants(getApplicationContext(), message.recipientMsisdn);
            }
            storeMessage(message);
        }

        if( (mSocket == null) || (!mSocket.connected()) ){
            updateMessageStatus(message.id, Message.MessageState.FAILED);
            return;
        }else {
            mSocket.emit("PUSH", message.toJson());
            updateMessageStatus(message.id, state);
        }
    }

    /**
     * The acknowledgement carries only the pulled id; the other Acknowledge fields are empty.
     */
    private void sendPullAck(JSONObject object){

        String id = object.optString("id");
        Log.d(TAG, "######### send pull ack ######### -> " + id);
        mSocket.emit("PULL_ACK", new Acknowledge(id, "", new ArrayList<String>(), "").toJson());
    }
    /**
     * Uses the stored user msisdn as the payload of every emit.
     */
    private void sendConnectionEvent(String eventName){
        String data = mPreferencesManager.getUserMsisdn();
        switch (eventName){
            case "connect":{
                // During the history period, the stale sticky END is removed and START is
                // announced. A screen waiting for history will then only see the END that onFetch
                // sends for this FETCH.
                if (!AstroChatUtils.sinchHistoryPeriodHasFinished(getApplicationContext())) {
                    // the first FETCH after registration brings the message history
                    removeStickyBroadcast(new Intent(MESSAGE_HISTORY_END));
                    sendBroadcast(new Intent(MESSAGE_HISTORY_START));
                }
                mSocket.emit("connect", data);
                // FETCH asks the server for queued messages. Its reply triggers onFetch, and the
                // queued messages themselves arrive through onPull.
                mSocket.emit("FETCH", data);
                break;
            }
            case "disconnect": {
                mSocket.emit("disconnect", data);
                break;
            }
        }

    }
    /**
     * Records the recipients, starts the upload in the background and stores the message on the
     * calling thread. The upload task sends the message over the socket once the server returns a
     * URL.
     */
    private BroadcastReceiver mSendPdfReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Message pdfMessage = intent.getParcelableExtra(AstroChatService.OUTGOING_MESSAGE_EXTRA);
            synchronized (AstroChatService.this) {
                mContactsMsisdn = pdfMessage.recipientMsisdn;
            }

            //Upload pdf and sent request messages to server
            new UploadPdfTask(AstroChatService.this.getApplicationContext()).execute(pdfMessage);

            // store message in db
            storeMessage(pdfMessage);

        }
    };

    /**
     * Posts the current preferences as JSON. The result is only logged.
     */
    private BroadcastReceiver mUploadPreferencesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            JsonRequestManager.getInstance(getApplicationContext()).createPostPreferencesRequest(
                    createPostPreferencesSuccessListener(), createPostPreferencesErrorListener(),
                    JsonParser.preferenceToJson(getApplicationContext()));
        }
    };
    /**
     * Works the same way as the PDF receiver, but the upload goes through UploadAudioTask.
     */
    private BroadcastReceiver mSendVoiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Message voiceMessage = intent.getParcelableExtra(AstroChatService.OUTGOING_MESSAGE_EXTRA);
            synchronized (AstroChatService.this) {
                mContactsMsisdn = voiceMessage.recipientMsisdn;
            }

            //Upload voice file and sent request messages to server
            new UploadAudioTask(AstroChatService.this.getApplicationContext()).execute(voiceMessage);

            // store message in db
            storeMessage(voiceMessage);
        }
    };

    private Response.Listener<JSONObject> createPostPreferencesSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("PostPreferences", "success");
            }
        };
    }

    private Response.ErrorListener createPostPreferencesErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("PostPreferences", "failed: " + error);
            }
        };
    }
    /**
     * DownloadImageTask also handles outgoing images: it encodes the local file and posts it.
     * createPostImageRequestSuccessListener then sends the message.
     */
    private BroadcastReceiver mSendMediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Message imageMessage = intent.getParcelableExtra(AstroChatService.OUTGOING_MESSAGE_EXTRA);
            synchronized (AstroChatService.this) {
                mContactsMsisdn = imageMessage.recipientMsisdn;
            }

            //Upload image and sent request messages to server
            loadImageFromUrlAndSaveLocally(AstroChatService.this.getApplicationContext(), imageMessage);

            // store message in db
            storeMessage(imageMessage);

        }
    };
    /**
     * A manual download starts right away, with no network check and no PENDING state, unlike the
     * automatic path in downloadIncomingMediaMsg.
     */
    private BroadcastReceiver mDownloadVoiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Message voiceMessage = intent.getParcelableExtra(AstroChatService.OUTGOING_MESSAGE_EXTRA);

            new DownloadAudioTask(voiceMessage.url, voiceMessage, MESSAGE_TYPE.VOICE_MSG.name(), voiceMessage.text).execute();
        }
    };
    private BroadcastReceiver mDownloadPdfReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Message message = intent.getParcelableExtra(AstroChatService.OUTGOING_MESSAGE_EXTRA);

            // Marks the message PENDING before the download so the UI can show progress until
            // DownloadPdfTask sets DOWNLOADED or FAILED.
            AstroDBOperations.updateAstroMessageStatus(getApplicationContext(), message.id, Message.MessageState.PENDING);

            new DownloadPdfTask(message).execute();
        }
    };

    /**
     * Resets the unread flag, the accumulated notification list and the badge count together, so
     * the next notification starts a fresh list.
     */
    private BroadcastReceiver mClearBadgeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mPreferencesManager.setHaveUnreadMessagesInNotification(false);
            mIncomingMessages.clear();
            try {
                ShortcutBadger.applyCountOrThrow(getApplicationContext(), 0);
            } catch (ShortcutBadgeException e) {
                e.printStackTrace();
            }
        }
    };
    private BroadcastReceiver mInitSinchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-reads the msisdn because it may have been set after the service started.
            mUserMsisdn = mPreferencesManager.getUserMsisdn();

            if (mPreferencesManager.isUserRegistered() && !mUserMsisdn.isEmpty()) {
                initSinch(context, mUserMsisdn);
            }
        }
    };

    private BroadcastReceiver mInitSocketReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            initSocket();
        }
    };

    private BroadcastReceiver mRequestToSendMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Message message = intent.getParcelableExtra(AstroChatService.OUTGOING_MESSAGE_EXTRA);

            // Normal outgoing text messages end in SENT, or in FAILED when the socket is down.
            sendMessage(message, Message.MessageState.SENT);
        }
    };

    private BroadcastReceiver mRequestToReadMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Message message = intent.getParcelableExtra(AstroChatService.OUTGOING_MESSAGE_EXTRA);

            // Skip messages whose read notice is already pending
            if( !mPreferencesManager.getReadNoticeMap().contains( message.id)){
                if (message.group == null) {
                    // One-to-one receipts go to the original sender. Group receipts go to every
                    // participant except this user.
                    mSocket.emit("PUSH", new Message(message.id, new ArrayList<>(Collections.singletonList(message.senderMsisdn)), message.recipientMsisdn.get(0), Message.MessageState.READ.name()).toJson());
                    mPreferencesManager.addReadNoticeItem(message.id);
                } else {
                    mSocket.emit("PUSH", new Message(message.id, AstroChatUtils.removeMySelfFromParticipants(getApplicationContext(), message.group.getmParticipantsMsisdnList()), mPreferencesManager.getUserMsisdn(), Message.MessageState.READ.name()).toJson());
                    mPreferencesManager.addReadNoticeItem(message.id);
                }
            }
        }
    };
    private BroadcastReceiver mRequestToDeliverMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Message message = intent.getParcelableExtra(AstroChatService.OUTGOING_MESSAGE_EXTRA);

            // Builds only the one-to-one form of the receipt, addressed to the original sender
            // with the first recipient as sender.
            mSocket.emit("PUSH", new Message(message.id, new ArrayList<>(Collections.singletonList(message.senderMsisdn)), message.recipientMsisdn.get(0), Message.MessageState.DELIVERED.name()).toJson());
        }
    };

    private BroadcastReceiver mPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<Message> pendingMessages;
            // The list is copied and cleared under the service lock, then processed outside it.
            // Messages queued while downloads start wait for the next permission broadcast.
            synchronized (AstroChatService.this) {
                pendingMessages = new ArrayList<>(mPendingMediaMessages);
                mPendingMediaMessages.clear();
            }
            for (Message pendingMessage : pendingMessages) {
                downloadIncomingMediaMsg(pendingMessage);
            }
        }
    };

    private BroadcastReceiver mBotResponseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Bot replies are handled like incoming one-to-one messages. mContactsMsisdn is set
            // and read under the same lock so another thread cannot swap the peer in between.
            if ((intent != null) && intent.hasExtra(AstroChatService.INCOMING_BOT_MESSAGE_EXTRA)) {
                Message message = intent.getParcelableExtra(INCOMING_BOT_MESSAGE_EXTRA);
                synchronized (AstroChatService.this) {
                    mContactsMsisdn = new ArrayList<>(Collections.singletonList(message.senderMsisdn));
                    //save and store bot response message
                    handleIncomingMessage(message);
                }
            }

        }
    };

    private void updateMessageStatus(String id, Message.MessageState state){
        AstroDBOperations.updateAstroMessageStatus(getApplicationContext(), id, state);
    }

    /**
     * Looks the group up by the conversation id. It is put under two extra keys so receivers
     * expecting either key get it.
     */
    private void notifyChatGroupHasChanged(String conversationId) {
        Group group = AstroQueries.queryGroupById(getApplicationContext(), conversationId);
        Intent mIntent = new Intent(GROUP_UPDATED_REQUEST);
        mIntent.putExtra("groupContacts", group);
        mIntent.putExtra("EditGroupActivity.groupExtra", group);

        sendBroadcast(mIntent);
    }
    /**
     * Reads only the first entry of "users". The "zamba" flag becomes isAstroUser, the SMS cost is
     * stored only when above 0, and the last-seen value is stored under "lastUpdate". A missing
     * key throws JSONException, which is logged, and nothing is updated.
     */
    private Response.Listener<JSONObject> contactsAstroMatchRequestSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray phonenumbers = response.getJSONArray("users");
                    Bundle bundle = new Bundle();

                    JSONObject jsonObject = (JSONObject) phonenumbers.get(0);
                    String msisdn = jsonObject.getString("msisdn");
                    int smscost = jsonObject.getInt("smscost");
                    String lastseen = jsonObject.getString("lastseen");

                    bundle.putBoolean("isAstroUser", jsonObject.getBoolean("zamba"));
                    if (smscost > 0) {
                        bundle.putInt("smsCost", smscost);
                    }
                    if (lastseen != null) {
                        bundle.putString("lastUpdate", lastseen);
                    }
                    AstroDBOperations.updateAstroContact(getApplicationContext(), bundle, msisdn);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * A failed match request is ignored, so the contact keeps its previous flags.
     */
    private Response.ErrorListener contactsAstroMatchRequestErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
    }

    /**
     * Called on the main thread after the image post. It stores the returned "url" and
     * "preview_url", re-reads the message so it carries them, clears the local path so it is not
     * sent, and pushes it. sendMessage may still downgrade SENT to FAILED if the socket is down. A
     * reply missing either field marks the message FAILED.
     */
    private Response.Listener<JSONObject> createPostImageRequestSuccessListener(final String messageId) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Message message = null;
                try {
                    //get image url from server response
                    String url = response.getString("url");
                    String preview_url = response.getString("preview_url");

                    // update conversation (url->) in db
                    AstroDBOperations.updateAstroMediaMessageWithUrl(getApplicationContext(), messageId, url, preview_url);

                    message = AstroQueries.queryMessage(getApplicationContext(), messageId);

                    if (message != null) {
                        AstroDBOperations.updateAstroMessageStatus(getApplicationContext(), message.id, Message.MessageState.SENT);
                        message.localPathUri = "";
                        sendMessage(message, Message.MessageState.SENT);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    AstroDBOperations.updateAstroMessageStatus(getApplicationContext(), messageId, Message.MessageState.FAILED);
                }

            }
        };
    }

    /**
     * Any network or server error marks the message FAILED, but only if its row still exists.
     */
    private Response.ErrorListener createPostImageRequestErrorListener(final String messageId) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Message message = AstroQueries.queryMessage(getApplicationContext(), messageId);
                if (message != null) {
                    AstroDBOperations.updateAstroMessageStatus(getApplicationContext(), message.id, Message.MessageState.FAILED);
                }
            }
        };
    }

    /**
     * Contact actions store ordinal() in ContactAction.mAction and the observer maps it back with
     * values(), so both sides depend on this declaration order.
     */
    private enum Actions {
        INSERT, UPDATE, DELETE
    }
    /**
     * One detected change: the raw contact id, the Actions ordinal and the raw-contact state from
     * the newer scan.
     */
    private class ContactAction {
        private int mAction;
        private long mContactId;
        private RawContactWrapper mrawcontact;

        private ContactAction(long contactId, int action, RawContactWrapper rawcontact) {
            mAction = action;
            mContactId = contactId;
            mrawcontact = rawcontact;
        }

    }

    /**
     * A raw contact's version counter, deleted flag (1 means deleted) and display name from one
     * scan.
     */
    public class RawContactWrapper {
        private int mVersion;
        private int mDeleted;
        private String mDisplayName;

        private RawContactWrapper(int version, int deleted, String display) {
            mVersion = version;
            mDeleted = deleted;
            mDisplayName = display;
        }

    }

    /**
     * Runs the file upload and the socket send for an outgoing PDF in the background. An incoming
     * PDF is only marked RECEIVED here.
     */
    public class UploadPdfTask extends AsyncTask<Message, Void, Void> {

        private Context mContext;
        private Message pdfMessage;

        private UploadPdfTask(Context context) {
            mContext = context;
        }

        @Override
        protected Void doInBackground(Message... params) {
            pdfMessage = params[0];


            try {
                if (pdfMessage.incoming) {
                    AstroDBOperations.updateAstroMessageStatus(getApplicationContext(), pdfMessage.id, Message.MessageState.RECEIVED);
                } else {
                    //Upload the file
                    String result = JsonRequestManager.getInstance(mContext).createFileUploadRequest(pdfMessage);

                    if (!(result.equals(RequestResponse.ERROR.name()))) {

                        // update conversation (url->) in db
                        AstroDBOperations.updateAstroPdfMessageWithUrl(getApplicationContext(), pdfMessage.id, result);
                        AstroDBOperations.updateAstroMessageStatus(getApplicationContext(), pdfMessage.id, Message.MessageState.SENT);

                        //Send message
                        if (pdfMessage != null) {
                            pdfMessage.url = result;
                            pdfMessage.localPathUri = "";
                            // Runs on the background thread. sendMessage stores the message again
                            // and sets SENT or FAILED after the emit.
                            sendMessage(pdfMessage, Message.MessageState.SENT);
                        }
                    } else if (result.equals(RequestResponse.ERROR.name())) {
                        AstroDBOperations.updateAstroMessageStatus(getApplicationContext(), pdfMessage.id, Message.MessageState.FAILED);
                    } else {
                        AstroDBOperations.updateAstroMessageStatus(getApplicationContext(), pdfMessage.id, Message.MessageState.FAILED);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                AstroDBOperations.updateAstroMessageStatus(getApplicationContext(), pdfMessage.id, Message.MessageState.FAILED);
            }

            return null;
        }
    }

    // Downloads or uploads the image of a media message
    public void loadImageFromUrlAndSaveLocally(Context context, Message imageMessage) {
        // On API 11 and later, the thread pool lets several images load in parallel instead of
        // waiting on AsyncTask's serial default executor.
        if (Build.VERSION.SDK_INT >= 11) {
            new DownloadImageTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageMessage);
        } else {
            new DownloadImageTask(context).execute(imageMessage);
        }
    }

    /**
     * Loads an image with Glide and saves it to storage. For outgoing messages it also posts a
     * JPEG base64 copy to the server. In every case it writes the saved URI back to the message
     * row.
     */
    public class DownloadImageTask extends AsyncTask<Message, Void, Void> {

        private Bitmap mBitmap;
        private String mUri;
        private Message mediaMessage;
        private String mFolder = "";
        private boolean isFromAstroFolder = false;

        private Context mContext;

        private DownloadImageTask(Context context) {
            mBitmap = null;
            mFolder = "";
            isFromAstroFolder = false;
            mContext = context;
        }

        @Override
        protected Void doInBackground(Message... params) {

            // Resolving the local URI to a file path shows whether the image already lives in the
            // "Astro Chat" folder. saveBitmapToStorage then gets this as isFromAstroFolder.
            mediaMessage = params[0];
            //getting filepath and Astro directory if exists
            try {
                String path = FileUtils.getPath(mContext, Uri.parse(mediaMessage.localPathUri));
                if( (path != null) && (path.contains("Astro Chat"))){
                    mFolder = "Astro Chat";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            //check if the image already lies in the app folder
            isFromAstroFolder = mFolder.equalsIgnoreCase("Astro Chat");


            try {
                if (mediaMessage.incoming) {
                    // Incoming images are loaded from the server URL, saved and marked RECEIVED.
                    mBitmap = createBitmap(mContext, mediaMessage.url);
                    mUri = saveBitmapToStorage(mBitmap);
                    AstroDBOperations.updateAstroMessageStatus(getApplicationContext(), mediaMessage.id, Message.MessageState.RECEIVED);
                } else {
                        mBitmap = createBitmap(mContext, mediaMessage.localPathUri);
                        // An outgoing image that cannot be decoded ends the task without any state
                        // change or upload.
                        if (mBitmap == null)
                            return null;
                        String encodedImage = "";
                        try {
                            encodedImage = resizeImageAndConvertToBase64(mBitmap);

                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        // An empty or null encoding marks the message FAILED. Either way, the
                        // bitmap is still saved locally below.
                        if( (encodedImage == null) || (encodedImage.isEmpty()) ) {
                            AstroDBOperations.updateAstroMessageStatus(getApplicationContext(), mediaMessage.id, Message.MessageState.FAILED);
                        } else if (!(mediaMessage.incoming)) {
                            JsonRequestManager.getInstance(mContext).createPostImageRequest(createPostImageRequestSuccessListener(mediaMessage.id),
                                    createPostImageRequestErrorListener(mediaMessage.id), encodedImage, mediaMessage.localPathUri);
                        }
                        mUri = saveBitmapToStorage(mBitmap);


                }

                // update conversation (URI) in db
                updateMessageWithUri(mUri);
                if ( (mUri != null) && (mediaMessage.incoming)){
                    AstroDBOperations.updateAstroMessageStatus(getApplicationContext(), mediaMessage.id, Message.MessageState.RECEIVED);
                }
            } catch (Exception e) {
                e.printStackTrace();
                AstroDBOperations.updateAstroMessageStatus(getApplicationContext(), mediaMessage.id, Message.MessageState.FAILED);
            }
            return null;
        }

        /**
         * Passes the conversation and message ids plus the original URI. The helper returns a
         * storage path, which may be an existing one.
         */
        private String saveBitmapToStorage(Bitmap bitmap) {

            return AstroChatUtils.saveToExternalStorageOrReturnExistingPath(mContext,
                    bitmap,
                    mediaMessage.conversationId,
                    mediaMessage.id,
                    Uri.parse(mediaMessage.localPathUri),
                    isFromAstroFolder);
        }

        private void updateMessageWithUri(String uri) {
            try {
                // update conversation (URI) in db
                AstroDBOperations.updateAstroMediaMessageWithURI(getApplicationContext(), mediaMessage.id, uri);

                // Activity Redraw
                Intent mIntent = new Intent(getApplicationContext(), ChatActivity.class);
                // The broadcast's component is ChatActivity, sent once the URI has been stored.
                sendBroadcast(mIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Glide's get() blocks until the bitmap is ready, so this only runs inside doInBackground.
         * The image is scaled to fit 1152 by 1152 and the disk cache is skipped. Any failure
         * returns null.
         */
        private Bitmap createBitmap(Context context, String url){

            Bitmap bitmap = null;

            try {
                bitmap = Glide.with(context)
                        .load(url)
                        .asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(1152, 1152)
                        .get();
            } catch (Exception e){
                e.printStackTrace();
            }
            return bitmap;
        }

    }

    /**
     * Streams a voice note or audio file into the app's private storage and records its path.
     * Voice files are named "<millis>.3gp"; audio files use the message text as the name.
     */
    public class DownloadAudioTask extends AsyncTask<Void, Integer, String> {

        private String mFileUri;
        private String mMessageId;
        private String mFileName;
        private Message mMessage;
        private String mMessageType;

        private DownloadAudioTask(String fileUri, Message message, String type, String text) {
            mMessage = message;
            mFileUri = fileUri;
            mMessageId = message.id;
            mMessageType = type;
            mFileName = text;
        }

        @Override
        protected String doInBackground(Void... params) {

            String result = RequestResponse.ERROR.name();
            HttpURLConnection connection = null;
            InputStream input = null;
            FileOutputStream output = null;

            try {
                URL url = new URL(mFileUri);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setUseCaches(false);

                int fileLength = connection.getContentLength();

                int responseCode = connection.getResponseCode();

                // Only HTTP 200 counts as success; any other response code returns ERROR, which
                // onPostExecute turns into FAILED.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    input = new BufferedInputStream(connection.getInputStream());
                    String filename = "";
                    if (mMessageType.equalsIgnoreCase(MESSAGE_TYPE.VOICE_MSG.name())) {
                        filename = System.currentTimeMillis() + ".3gp";
                    } else if (mMessageType.equalsIgnoreCase(MESSAGE_TYPE.AUDIO_MSG.name())) {
                        filename = mFileName;
                    }
                    // This absolute path is what gets stored. openFileOutput below writes to the
                    // same file under getFilesDir.
                    String path = AstroChatService.this.getFilesDir() + "/" + filename;

                    output = AstroChatService.this.openFileOutput(filename, Context.MODE_PRIVATE);

                    byte data[] = new byte[1024];
                    long total = 0;
                    int count = 0;
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // Progress is the byte percentage of the reported content length. For
                        // example, 512 bytes of 2048 gives 25.
                        publishProgress((int) (total * 100 / fileLength));
                        output.write(data, 0, count);
                    }

                    // DOWNLOADED is written before the stream is flushed and closed, and the path
                    // is stored after that.
                    AstroDBOperations.updateAstroMessageStatus(getApplicationContext(), mMessage.id, Message.MessageState.DOWNLOADED);

                    output.flush();

                    output.close();
                    input.close();

                    AstroDBOperations.updateAstroAudioMessageWithURI(getApplicationContext(), mMessageId, path);

                    result = RequestResponse.OK.name();


                } else {
                    result = RequestResponse.ERROR.name();
                }

            } catch (Exception e) {
                result = RequestResponse.ERROR.name();
                e.printStackTrace();
            } finally {
                // Closing quietly again is harmless after the explicit close. It also covers the
                // early exits caused by exceptions.
                IOUtils.closeQuietly(output);
                IOUtils.closeQuietly(input);
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Updating messageStatus=error
            if (result.equals(RequestResponse.ERROR.name())) {

                if (AstroChatUtils.sinchHistoryPeriodHasFinished(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.activity_chat_download_error), Toast.LENGTH_LONG).show();
                }
                AstroDBOperations.updateAstroMessageStatus(getApplicationContext(), mMessage.id, Message.MessageState.FAILED);

            }
        }

    }

    private enum MESSAGE_TYPE {
        VOICE_MSG, AUDIO_MSG;
    }

    /**
     * Downloads a PDF into an AstroChatDocs folder, picking a free file name, then stores the path
     * and marks the message DOWNLOADED.
     */
    public class DownloadPdfTask extends AsyncTask<Void, Integer, String> {

        private Message mPdfMessage;
        private String mFileName;

        private DownloadPdfTask(Message message) {
            mPdfMessage = message;
            mFileName = message.text;
        }

        @Override
        protected String doInBackground(Void... params) {

            String result = RequestResponse.ERROR.name();
            InputStream input = null;
            FileOutputStream output = null;
            try {
                URL url = new URL(mPdfMessage.url);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setUseCaches(false);

                int fileLength = connection.getContentLength();

                int responseCode = connection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // The body is read through url.openStream, a second request; the first
                    // connection is only used for the length and the response code.
                    input = new BufferedInputStream(url.openStream());
                    //keep only the name part of the remote file name
                    mFileName = FilenameUtils.getName(mFileName);
                    File filename;
                    // Before KitKat the file goes to the app's external files directory; from
                    // KitKat on, to the public Documents directory.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        File path = AstroChatService.this.getExternalFilesDir(null);
                        File dir = new File(path, "AstroChatDocs");

                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        filename = new File(dir, mFileName);

                        //check if filename already exists and change name
                        String nameWithoutExtension = FilenameUtils.getBaseName(mFileName);
                        int suffix = 0;
                        // Taken names get a numbered suffix with a forced .pdf extension. For
                        // example, existing "report.pdf" gives "report-1.pdf", then
                        // "report-2.pdf".
                        while (filename.exists()) {
                            mFileName = nameWithoutExtension + "-" + String.valueOf(++suffix) + ".pdf";
                            filename = new File(dir, mFileName);
                        }

                    } else {
                        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                        File dir = new File(path, "AstroChatDocs");

                        if(!dir.exists()){
                            dir.mkdirs();
                        }
                        filename = new File(dir, mFileName);

                        String nameWithoutExtension = FilenameUtils.getBaseName(mFileName);
                        int suffix = 0;
                        while (filename.exists()) {
                            mFileName = nameWithoutExtension + "-" + String.valueOf(++suffix) + ".pdf";
                            filename = new File(dir, mFileName);
                        }
                    }
                    String path = filename.getAbsolutePath();

                    output = new FileOutputStream(filename);

                    byte data[] = new byte[1024];
                    long total = 0;
                    int count = 0;
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        publishProgress((int) (total * 100 / fileLength));
                        output.write(data, 0, count);
                    }

                    output.flush();

                    output.close();
                    input.close();

                    // The path is stored before the state turns DOWNLOADED, so a screen reacting
                    // to the state finds the file path.
                    AstroDBOperations.updateAstroPdfMessageWithUri(getApplicationContext(), mPdfMessage.id, path);
                    AstroDBOperations.updateAstroMessageStatus(getApplicationContext(), mPdfMessage.id, Message.MessageState.DOWNLOADED);
                    result = RequestResponse.OK.name();

                } else {
                    result = RequestResponse.ERROR.name();
                }

            } catch (Exception e) {
                result = RequestResponse.ERROR.name();
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(output);
                IOUtils.closeQuietly(input);
            }
            return result;

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A failure is stored as FAILED. The toast is shown only after the history period has
            // finished.
            if (result.equals(RequestResponse.ERROR.name())) {
                //update download status failed
                AstroDBOperations.updateAstroMessageStatus(getApplicationContext(), mPdfMessage.id, Message.MessageState.FAILED);

                if (AstroChatUtils.sinchHistoryPeriodHasFinished(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.activity_chat_download_error), Toast.LENGTH_LONG).show();
                }

            }
        }

    }


    /**
     * Mirrors UploadPdfTask for voice and audio: incoming only becomes RECEIVED; outgoing is
     * uploaded, gets its URL stored and is sent.
     */
    public class UploadAudioTask extends AsyncTask<Message, Void, Void> {

        private Context mContext;
        private Message audioMessage;
        private UploadAudioTask(Context context) {
            mContext = context;
        }

        @Override
        protected Void doInBackground(Message... params) {
            audioMessage = params[0];

            try {
                if (audioMessage.incoming) {
                    AstroDBOperations.updateAstroMessageStatus(getApplicationContext(), audioMessage.id, Message.MessageState.RECEIVED );
                } else {
                    //Upload the file
                    String result = JsonRequestManager.getInstance(mContext).createFileUploadRequest(audioMessage);

                    if (!(result.equals(RequestResponse.ERROR.name()))) {

                        // update conversation (url) in db
                        AstroDBOperations.updateAstroAudioMessageWithUrl(getApplicationContext(), audioMessage.id, result);
                        AstroDBOperations.updateAstroMessageStatus(getApplicationContext(), audioMessage.id, Message.MessageState.SENT);

                        if (audioMessage != null) {
                            audioMessage.url = result;
                            audioMessage.localPathUri = "";
                            // The URL replaces the local path in the sent message, so receivers
                            // download it from the server.
                            sendMessage(audioMessage, Message.MessageState.SENT);
                        }
                    } else if(result.equals(RequestResponse.ERROR.name())) {
                        AstroDBOperations.updateAstroMessageStatus(getApplicationContext(), audioMessage.id, Message.MessageState.FAILED);
                    }else{
                        AstroDBOperations.updateAstroMessageStatus(getApplicationContext(), audioMessage.id, Message.MessageState.FAILED);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                AstroDBOperations.updateAstroMessageStatus(getApplicationContext(), audioMessage.id, Message.MessageState.FAILED);
            }
            return null;
        }

    }

    /**
     * Posts on the service's EventBus, which is the default bus, the same one onEvent is
     * subscribed to.
     */
    private void notifyTypingStatus(String conversationId, String msisdn, boolean isTyping) {
        UserTypingEvent event = new UserTypingEvent();
        event.setmConversationId(conversationId);
        event.setmMsisdn(msisdn);
        event.setmIsTyping(isTyping);
        mEventBus.post(event);
    }

    /**
     * Compresses to JPEG at quality 50 without changing the pixel size, then Base64-encodes the
     * bytes. Base64.DEFAULT inserts line breaks into the output. Returns null when a
     * SecurityException is caught.
     */
    private String resizeImageAndConvertToBase64(Bitmap bitmap) {

        ByteArrayOutputStream stream = null;
        String encodedImage = null;
        try {

            stream = new ByteArrayOutputStream();
            //Compress image
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);


            //Convert image to Base64
            byte[] image = stream.toByteArray();
            encodedImage = Base64.encodeToString(image, Base64.DEFAULT);

            Log.d("#IMG_SIZE:", String.valueOf(encodedImage.length()));
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        return encodedImage;
    }
    /**
     * Reads the advertising id in the background and stores it. If Play services are missing or
     * fail, nothing is stored, so the id stays empty.
     */
    private class GetGoogleAdvertisingIdTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            AdvertisingIdClient.Info adInfo = null;

            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
            } catch (IOException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            }

            if (adInfo != null) {
                final String id = adInfo.getId();

                mPreferencesManager.setUserGaid(id);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void adId) {
            super.onPostExecute(adId);
        }
    }

}
