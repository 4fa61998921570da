/*
 * Runs a scripted chat bot: it builds bot replies, shows a typing indicator while each reply waits
 * on a main-thread Handler, then stores the reply in the database and may raise a notification
 * through handlePopulateNotification. The create* methods take text from string resources or the
 * server response and pass it to populateMessage with a delay, often lastDelay plus an offset, so
 * that replies queued together arrive in order. Dialogue state and the user's details live in a
 * private SharedPreferences file, read and written through the getter and setter pairs.
 * updateStateInPreferences both stores a state and reports it to the one static BotListener. A
 * single instance is shared through getInstance.
 */
package at.teltetia.android.application;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.util.Pair;
import android.util.Log;

import at.teltetia.android.R;
import at.teltetia.android.data.Contact;
import at.teltetia.android.data.Conversation;
import at.teltetia.android.data.Message;
import at.teltetia.android.data.utils.ModelsUtils;
import at.teltetia.android.db.database.AstroDBOperations;
import at.teltetia.android.db.query.AstroQueries;
import at.teltetia.android.event.GenderApiEvent;
import at.teltetia.android.service.HoroscopeIntentService;
import at.teltetia.android.ui.activity.ChatActivity;
import at.teltetia.android.util.AstroChatUtils;
import at.teltetia.android.util.DateTimeUtils;
import at.teltetia.android.util.JsonParser;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the reply scheduling state (lastDelay), the messages gathered for the current
 * notification, and cached copies of the bot conversation and contact.
 */
public class ChatBotManager {
    private static final String TAG = "ChatBotManager";
    private static final String PREF_NAME = "at.teltetia.android.BOT.BOT_MANAGER_PREF_NAME";
    public static final String BIRTHDAY = "birthday";
    public static final String ZODIAC = "zodiac";
    public static final String HOROSCOPE = "horoscope";
    public static final String USERNAME_CREATE = "username_create";
    public static final String USERNAME_EDIT = "username_edit";
    public static final String HOROSCOPE_DISABLED = "horoscope_disabled";
    public static final String HOROSCOPE_ENABLED = "horoscope_enabled";
    private static final String ASTRO_BOT_GENERATED = "at.teltetia.android.BOT.ASTRO_BOT_GENERATED";
    private static final String BOT_PENDING_MODULE = "at.teltetia.android.BOT.BOT_PENDING_MODULE";
    private static final String BOT_CLIENT_USERNAME = "at.teltetia.android.BOT.BOT_CLIENT_USERNAME";
    private static final String BOT_CLIENT_ZODIAC = "at.teltetia.android.BOT.BOT_CLIENT_ZODIAC";
    private static final String BOT_CLIENT_BIRTHDAY = "at.teltetia.android.BOT.BOT_CLIENT_BIRTHDAY";
    private static final String BOT_TOTAL_REQUESTS = "at.teltetia.android.BOT.BOT_TOTAL_REQUESTS";
    private static final String BOT_BIRTHDAY_TIMESTAMP = "at.teltetia.android.BOT.BOT_BIRTHDAY_TIMESTAMP";
    private static final String BOT_DAILY_TIMESTAMP = "at.teltetia.android.BOT.BOT_DAILY_TIMESTAMP";
    private static final String BOT_DAILY_PREDICTION_ENABLED = "at.teltetia.android.BOT.BOT_DAILY_PREDICTION_ENABLED";
    public static final String LAST_HOROSCOPE_PREDICTION = "lastHoroscopePrediction";
    private static final String BOT_LAST_STATE = "at.teltetia.android.BOT.BOT_LAST_STATE";
    private static final String BOT_LAST_CONTACT = "at.teltetia.android.BOT.BOT_LAST_CONTACT";
    private static final String HOROSCOPE_PROCESS_COMPLETED = "at.teltetia.android.BOT.HOROSCOPE_PROCESS_COMPLETED";
    private static final String HOROSCOPE_PROCES_STARTED = "at.teltetia.android.BOT.HOROSCOPE_PROCES_STARTED";
    private static final String HOROSCOPE_DAILY_MAP = "at.teltetia.android.HOROSCOPE_DAILY_MAP";
    /**
     * Static, but assigned in the constructor, so these are only set once getInstance has run.
     */
    private static AstroChatApplication mApplication;
    private static PreferencesManager mPreferencesManager;
    /**
     * Every bot setting below is stored in this file; resetBotPreferences wipes it, while
     * resetBotValues clears only some keys.
     */
    private final SharedPreferences mBotPref;
    private static ChatBotManager sInstance;
    /**
     * Delay in milliseconds of the most recently scheduled reply. It drops back to 0 only when
     * that same reply fires, so later calls that use lastDelay + n are placed after it.
     */
    private int lastDelay;
    /**
     * Static and single: setBotListener replaces any earlier listener, and calls such as
     * updateStateInPreferences use it without a null check.
     */
    private static BotListener botListener;
    /**
     * Collects the messages shown in the current notification. It is cleared only when the
     * preferences manager reports that no unread notification is pending.
     */
    private ArrayList<Message> mIncomingMessages = new ArrayList<>();
    private Conversation mConversation;
    private Contact mContact;

    /**
     * A source-only marker on state parameters. It lists no allowed values, so nothing is checked
     * at compile time or at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ChatBotState {
    }

    public interface BotListener {
        void botTypingEvent(final Contact mContact, final boolean isTyping);

        /**
         * passedDelay comes from updateStateInPreferences as lastDelay + 1000 milliseconds.
         */
        void onBotStateChanged(@ChatBotState final String state, final String arg, final long passedDelay);

        void forceEvacuate();
    }

    /**
     * Filled from the BehaveTemplates array. createInappropriateMessage indexes it from 0 to 5, so
     * the array needs at least six entries.
     */
    private static String[] answers;

    /**
     * The order matters here. mApplication must be set before the preferences manager and
     * mBotPref, and getConversation builds its id from mPreferencesManager, so it has to follow
     * that line.
     */
    private ChatBotManager() {
        lastDelay = 0;
        mApplication = AstroChatApplication.getInstance();
        mPreferencesManager = PreferencesManager.getInstance(mApplication.getContext());
        mBotPref = mApplication.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        mConversation = getConversation();
        mContact = ModelsUtils.createBotContact(mApplication.getContext());
        answers = getContext().getResources().getStringArray(R.array.BehaveTemplates);
    }

    /**
     * A lazily created singleton; synchronized so that two threads calling first cannot build two
     * instances.
     */
    public static synchronized ChatBotManager getInstance() {
        if (sInstance == null) {
            sInstance = new ChatBotManager();
        }
        return sInstance;
    }

    private Context getContext() {
        return mApplication.getContext();
    }

    public String getBotConversationId() {
        // The id is tied to the device id, for example "bot_" followed by that id, so each device
        // has one bot conversation.
        return "bot_" + mPreferencesManager.getUserDeviceId();
    }

    public Conversation getConversation() {
        // Reads the database on every call. It can return null, and populateMessage then does
        // nothing.
        return AstroQueries.queryConversationById(mApplication.getContext(), getBotConversationId());
    }

    public void setBotListener(BotListener listener) {
        botListener = listener;
    }

    // Notifies while the screen is off, or when a chat other than the bot's is open
    private void handlePopulateNotification(Message message) {
        final Context context = getContext();
        // A screen that is off is woken before the notification is posted, and in that case
        // message.incoming is not checked.
        if (!AstroChatUtils.isScreenOn(context)) {
            AstroChatUtils.wakeScreen(context);
            createNotification(message);
        } else {
            String activeChatUser = mPreferencesManager.getActiveChatUser();
            // With the screen on, a notification is only raised when the stored active chat user
            // is not null, differs from the 43753 key, and the message is incoming.
            if (activeChatUser != null
                    && !activeChatUser.equals(String.valueOf(43753))
                    && message.incoming) {
                createNotification(message);
            }
        }
    }

    private void updateTypingInConversation(Conversation conversation, boolean isTyping) {
        // Uses the same 43753 key that outgoing bot messages carry as recipient, then writes the
        // whole map back so the stored conversation matches.
        conversation.typingMap.put(String.valueOf(43753), isTyping);
        AstroDBOperations.updateConversationTypingStatus(getContext(), conversation.id, conversation.typingMap);
    }

    private void broadcastTypingStatus(boolean isTyping) {
        if (botListener != null) {
            botListener.botTypingEvent(mContact, isTyping);
        }
    }

    private void createNotification(Message message) {
        final Context context = getContext();
        // A new batch starts once the unread flag has been cleared elsewhere. Until then each
        // message is appended, so three replies give a badge count of 3 and an intent holding all
        // three.
        if (!mPreferencesManager.haveUnreadMessagesInNotification()) {
            mIncomingMessages.clear();
        }
        mIncomingMessages.add(message);
        mPreferencesManager.setHaveUnreadMessagesInNotification(true);
        try {
            // A launcher that does not support badges throws here. The error is only printed, and
            // the notification is still posted.
            ShortcutBadger.applyCountOrThrow(context, mIncomingMessages.size());
        } catch (ShortcutBadgeException e) {
            e.printStackTrace();
        }
        // The id is fixed, so each new notification replaces the previous one rather than
        // stacking. FLAG_UPDATE_CURRENT on the PendingIntent also replaces the extras with the
        // latest list.
        final int notificationId = 100;
        Intent intentChatActivity = new Intent(context, ChatActivity.class);
        intentChatActivity.putParcelableArrayListExtra("at.teltetia.android.service.notification.message", mIncomingMessages);
        intentChatActivity.putExtra("contactMsisdn", mContact);
        intentChatActivity.putExtra("conversationId", mConversation);
        intentChatActivity.putExtra("notificationId", notificationId);
        intentChatActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds ChatActivity's parent activities to the back stack, so Back from the opened chat
        // goes to the parent instead of leaving the app.
        stackBuilder.addNextIntentWithParentStack(intentChatActivity);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notficationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_notification_astrobot).setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(resultPendingIntent).setPriority(NotificationCompat.PRIORITY_MAX);
        String title = "";
        try {
            title = "AstroBot";
        } catch (Exception e) {
            e.printStackTrace();
        }
        String contentText = message.text;
        notficationBuilder.setContentTitle(title).setContentText(contentText).setTicker(contentText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));
        NotificationManagerCompat.from(context).notify(notificationId, notficationBuilder.build());
    }

    /**
     * The state is saved before the listener is told. The listener receives lastDelay + 1000, so
     * with lastDelay at 300 it gets 1300, one second after the latest scheduled reply.
     */
    public void updateStateInPreferences(String state, String value) {
    	setBotLastState(state);
        botListener.onBotStateChanged(state, value, lastDelay + 1000);
    }

    /**
     * Inserts the first bot message at once, with no delay or typing indicator. It creates the bot
     * contact and conversation rows before the message row.
     */
    public void generateBotFirstTime(Context context, String message) {
        final String cleanMessage = clearMessageFromCurlyBraces(message);
        String id = UUID.randomUUID().toString();
        boolean incoming = true;
        String recipient = String.valueOf(43753);
        String type = Message.Type.CHAT.name();
        String stateDownloaded = Message.MessageState.PENDING.name();
        String deviceId = AstroChatUtils.getBotDeviceId(context);
        String datetime = DateTimeUtils.getJavaScriptFriendlyDateString();
        ArrayList<String> recipients = new ArrayList<>();
        recipients.add(mPreferencesManager.getUserMsisdn());
        Message newMessage = new Message(incoming, recipient, recipients, type, cleanMessage,
                id, deviceId, datetime, stateDownloaded, null, null, null, 0);
        // Any database failure is only printed, and the notification below is still raised.
        try {
            String astroConversationId = getBotConversationId();
            AstroDBOperations.insertAstroContact(context, mContact);
            AstroDBOperations.insertConversationToDB(context, newMessage.conversationId,
                    mContact.msisdn, mContact.name);
            AstroDBOperations.insertAstroMessageToDB(context, newMessage, astroConversationId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        handlePopulateNotification(newMessage);
    }

    /**
     * Returns a new map with the same keys all set to false, and leaves the argument untouched. A
     * null map gives an empty map.
     */
    public HashMap<String, Boolean> deactivateTypingStatus(HashMap<String, Boolean> typingMap) {
        HashMap<String, Boolean> modifiedTypingMap = new HashMap<>();
        if (typingMap != null) {
            for (Map.Entry<String, Boolean> entry : typingMap.entrySet()) {
                modifiedTypingMap.put(entry.getKey(), false);
            }
        }
        return modifiedTypingMap;
    }

    private void addInqueue(String persistMessage) {
    }

    /**
     * Picks a value in [lastDelay, 4000), so replies scheduled one after another have
     * non-decreasing delays. With lastDelay 2500 the result lies between 2500 and 3999. When
     * lastDelay is 4000 or more, nextInt gets a bound of zero or less, throws
     * IllegalArgumentException, and 1000 is used.
     */
    private int getRandomInt() {
        int randomInt;
        try {
            final Random r = new Random();
            randomInt = r.nextInt(4000 - lastDelay) + lastDelay;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            randomInt = 1000;
        }
        return randomInt;
    }

    public boolean hasDailyHoroConsumed() {
        // True once today's date string has been recorded through addHoroscopeDailyItem.
        String currentDay = DateTimeUtils.getHoroscopeDailyDate();
        return getHoroscopeDailyMap().contains(currentDay);
    }

    private String clearMessageFromCurlyBraces(String message) {
        // Only '{' is replaced, by a space; '}' stays, so "{name}" becomes " name}".
        message = message.replaceAll("\\{", " ");
        return message;
    }

    /**
     * An entry matches on case-insensitive equality or a case-sensitive substring. Against the
     * entry "bad", the message "BAD" matches while "so BAD" does not, but "so bad" does. The first
     * match stops the loop.
     */
    public boolean messageIsInAppropriateList(String message) {
        boolean isInacappriate = false;
        String[] inappropriateList = getContext().getResources().getStringArray(R.array.InappropriateTemplates);
        for (String s : inappropriateList) {
            if (s.equalsIgnoreCase(message) || message.contains(s)) {
                isInacappriate = true;
                break;
            }
        }
        return isInacappriate;
    }

    public void resetBotPreferences() {
        // Removes every key in this file, including the state, the daily list and the counters.
        // resetBotValues clears only the identity fields.
        mBotPref.edit().clear().apply();
    }

    /**
     * enable sets the typing indicator that is shown while the reply waits. Delays count from now
     * and do not add up between calls. For example, with lastDelay at 0,
     * createEnabledInfoActionsMessage posts one reply at 100 ms (lastDelay becomes 100) and a
     * second at 100 + 200 = 300 ms (lastDelay becomes 300).
     */
    private void populateMessage(final int responseDelayMillis, final String message, final boolean enable) {
        final Context context = getContext();
        final String msgID = UUID.randomUUID().toString();
        final String conversationId = getBotConversationId();
        final ArrayList<String> recipientList = new ArrayList<>();
        recipientList.add(mPreferencesManager.getUserMsisdn());
        final String clearedMessage = clearMessageFromCurlyBraces(message);
        // Read again on each call. When no bot conversation exists, nothing is scheduled and
        // lastDelay keeps its value.
        mConversation = getConversation();
        if (mConversation != null) {
            updateTypingInConversation(mConversation, enable);
            broadcastTypingStatus(enable);

            // Runs on the main thread after responseDelayMillis. It clears the typing indicator
            // even when it was never turned on.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {

                updateTypingInConversation(mConversation, false);
                broadcastTypingStatus(false);
                // Resets the chain only if no later reply has been scheduled since. In the 100/300
                // example, the 100 ms reply sees 300 and leaves it, and the 300 ms reply sets it
                // back to 0.
                if (lastDelay == responseDelayMillis) {
                    lastDelay = 0;
                }

                // An empty text only clears the typing indicator; no message is stored or shown.
                if (!clearedMessage.isEmpty()) {
                    // The timestamp is taken when the reply fires, not when it was scheduled, so
                    // stored order follows the delays.
                    final Message message1 = new Message(true, String.valueOf(43753),
                            recipientList, Message.Type.CHAT.name(), clearedMessage, msgID,
                            conversationId, DateTimeUtils.getJavaScriptFriendlyDateString(),
                            Message.MessageState.PENDING.name(), null, null, null, 0);

                    handlePopulateNotification(message1);
                    AstroDBOperations.insertAstroMessageToDB(context, message1, conversationId);
                }
            }, responseDelayMillis);
            // Set after posting, so the runnable above cannot yet see this value. The delay is at
            // least 0 ms and always reaches the main thread later.
            lastDelay = responseDelayMillis;
            Log.d(TAG, "last delay set " + String.valueOf(lastDelay));
        }
    }

    public void createMessageFromGenderAPI(GenderApiEvent event) {
        String responseMessage;
        final String cname = StringUtils.capitalize(event.getmName());
        // At 70 or above, the name is accepted and the dialogue moves to BIRTHDAY with no reply.
        // At 65, for example, the user is asked to confirm the capitalized name, and the state
        // becomes USERNAME_EDIT.
        if (event.getmAccuracy() >= 70) {
            updateStateInPreferences(BIRTHDAY, cname);
        } else {
            responseMessage = String.format(getContext().getResources()
                    .getString(R.string.bot_manager_genderapi_confirmation_message), cname);
            updateStateInPreferences(USERNAME_EDIT, cname);
            populateMessage(100, responseMessage, true);
        }
    }

    public void createNeutralMsg(boolean isDaily) {
        String messageBody = !isDaily ? "OK, no problem!" : "You've got it!";
        // The listener is told before the reply is scheduled, so with lastDelay at 0 it receives
        // 1000 while the reply comes at 200.
        updateStateInPreferences(HOROSCOPE_ENABLED, "");
        populateMessage(lastDelay + 200, messageBody, true);
    }

    public void createDeclinedDailyMessage() {
        String[] cancelMessages = new String[]{
                getContext().getResources().getString(R.string.bot_manager_cancel_info_message1),
                getContext().getResources().getString(R.string.bot_manager_cancel_info_message2)
        };
        updateStateInPreferences(HOROSCOPE_DISABLED, "");
        try {
            final Random r = new Random();
            // nextInt(2) gives 0 or 1, one of the two cancel texts. The catch below falls back to
            // the first text.
            final int result = r.nextInt(cancelMessages.length);
            populateMessage(lastDelay + 200, cancelMessages[result], true);
        } catch (Exception e) {
            e.printStackTrace();
            populateMessage(lastDelay + 200, cancelMessages[0], true);
        }
    }

    public void createHoroscopeMessages(String[] horoscopeMessages) {
        // Each getRandomInt call reads the lastDelay set by the previous populateMessage, so the
        // messages are delivered in array order. For example, the first might come at 2500 ms and
        // the next at some time from 2500 to 3999 ms.
        for (String horoMessage : horoscopeMessages) {
            populateMessage(getRandomInt(), horoMessage, true);
        }
    }

    public void handleBotIncomingMSG(JSONObject data) {
        String messageBody;
        try {
            // optInt gives 0 when "module" is absent, which takes the single-message branch.
            int moduleResponse = data.optInt("module");
            // This module's botResponse holds several horoscope messages. They are parsed, daily
            // prediction is switched on, and each is queued; the method returns before the
            // single-message path.
            if (moduleResponse == 532610) {
                String result = data.getString("botResponse");
                final String[] horoscopeMessages = JsonParser.parseMessagesFromBot(result);
                setBotDailyPredictionEnabled(true);
                createHoroscopeMessages(horoscopeMessages);
                return;
            } else {
                messageBody = data.getString("botResponse");
            }
        } catch (JSONException j) {
            Log.d("RequestHandlingService", "exception on botResponse");
            messageBody = getContext().getResources().getString(R.string.bot_manager_busy);
            j.printStackTrace();
        }
        // Newlines are removed, so a multi-line answer is shown as one line.
        messageBody = messageBody.replace("\n", "");
        populateMessage(getRandomInt(), messageBody, true);
    }

    /**
     * Only starts the service; this method does not deliver or wait for any prediction.
     */
    public void requestHoroscopeByDay(String horoDayParam) {
        Context context = getContext();
        Intent horoIntent = new Intent(context, HoroscopeIntentService.class);
        horoIntent.setAction("instant_horoscope_prediction");
        horoIntent.putExtra("extraDay", horoDayParam);
        context.startService(horoIntent);
    }

    public void createReEnableDailyMessage() {
        String messageBody = getContext().getResources().getString(R.string.bot_manager_re_enable_daily_message);
        // false keeps the typing indicator off during the 200 ms wait.
        populateMessage(200, messageBody, false);
    }

    public void createKnownUserMessage() {
        String messageBody = String.format(getContext().getResources().getString(R.string.bot_manager_hello_message),
                getBotClientUsername());
        populateMessage(200, messageBody, false);
    }

    public void createForceRestartMessage() {
        // The identity is cleared before the restart text is queued with no delay.
        resetBotValues();
        populateMessage(0, getContext().getString(R.string.bot_manager_force_restart_message), true);
    }

    public void createInappropriateMessage() {
        final Random r = new Random();
        // nextInt(6) picks an index from 0 to 5 into answers, regardless of the array's length.
        final int i = r.nextInt(6);
        populateMessage(100, answers[i], true);
    }

    public void createEnabledInfoActionsMessage() {
        // The second reply is timed from the lastDelay this call has just set, so it always
        // follows the first by 100 ms of extra delay.
        populateMessage(lastDelay + 100, getRandomUnclarifiedMessage(), true);
        String messageBody = getContext().getResources().getString(R.string.bot_manager_info_generic_message_active);
        populateMessage(lastDelay + 200, messageBody, true);
    }

    public void createUnclarifiedMessage() {
        populateMessage(200, getContext().getString(R.string.bot_manager_unclarified_message), true);
    }

    public void createDailyInfoMessage() {
        String[] infoMessage = new String[]{
                getContext().getResources().getString(R.string.bot_manager_daily_info_message1),
                getContext().getResources().getString(R.string.bot_manager_daily_info_message2)
        };
        try {
            final Random r = new Random();
            final int result = r.nextInt(infoMessage.length);
            // Sent 300 ms after the latest scheduled reply, with no typing indicator shown.
            populateMessage(lastDelay + 300, infoMessage[result], false);
        } catch (Exception e) {
            e.printStackTrace();
            populateMessage(lastDelay + 300, infoMessage[0], false);
        }
    }

    public void createDisabledInfoActionsMessage() {
        // Staggered the same way as createEnabledInfoActionsMessage; only the second text differs.
        populateMessage(lastDelay + 100, getRandomUnclarifiedMessage(), true);
        String messageBody = getContext().getResources().getString(R.string.bot_manager_info_generic_message_inactive);
        populateMessage(lastDelay + 200, messageBody, true);
    }

    public void createAlreadyDisabledMessage() {
        String messageBody = getContext().getResources().getString(R.string.bot_manager_already_disabled_msg);
        populateMessage(0, messageBody, false);
    }

    public void createAlreadyEnabledMessage() {
        String messageBody = getContext().getResources().getString(R.string.bot_manager_already_enabled_msg);
        populateMessage(0, messageBody, false);
    }

    public void createQuotaMsg() {
        String messageBody = getContext().getResources().getString(R.string.bot_manager_quota_message);
        // Uses the random delay, so it still comes after any reply already queued below 4000 ms.
        populateMessage(getRandomInt(), messageBody, true);
    }

    public void createExpiredSessionMsg() {
        populateMessage(0, getContext().getString(R.string.bot_manager_expired_message), true);
    }

    public void usernameDeclinedMessage() {
        updateStateInPreferences(USERNAME_CREATE, "");
        // The message is scheduled before forceEvacuate. resetBotValues then stores the same
        // USERNAME_CREATE state again.
        populateMessage(0, getContext().getResources().getString(R.string.bot_manager_start_over), true);
        // The listener is called with no null check, and before resetBotValues clears the stored
        // identity.
        botListener.forceEvacuate();
        resetBotValues();
    }

    private String getRandomUnclarifiedMessage() {
        // Stays 0 if nextInt fails, so the first text is the fallback.
        int idx = 0;
        String[] msgArray = new String[3];
        msgArray[0] = getContext().getResources().getString(R.string.bot_manager_not_understand_msg);
        msgArray[1] = getContext().getResources().getString(R.string.bot_manager_not_understand_msg2);
        msgArray[2] = getContext().getResources().getString(R.string.bot_manager_not_understand_msg3);
        try {
            final Random r = new Random();
            idx = r.nextInt(msgArray.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msgArray[idx];
    }

    public void setBotPendingModule(int module) {
        mBotPref.edit().putInt(BOT_PENDING_MODULE, module).apply();
    }

    public int getBotPendingModule() {
        // 501596 is returned when no module has been stored.
        return mBotPref.getInt(BOT_PENDING_MODULE, 501596);
    }

    public void setBotClientUsername(String username) {
        mBotPref.edit().putString(BOT_CLIENT_USERNAME, username).apply();
    }

    public String getBotClientUsername() {
        // All string getters default to the empty string, never null.
        return mBotPref.getString(BOT_CLIENT_USERNAME, StringUtils.EMPTY);
    }

    public void setBotBirthdayTimestamp(long timestamp) {
        mBotPref.edit().putLong(BOT_BIRTHDAY_TIMESTAMP, timestamp).apply();
    }

    public long getBotBirthdayTimestamp() {
        return mBotPref.getLong(BOT_BIRTHDAY_TIMESTAMP, 0);
    }

    public void setBotTotalRequests(int count) {
        Log.d("bot says", "totalRequests:" + String.valueOf(count));
        mBotPref.edit().putInt(BOT_TOTAL_REQUESTS, count).apply();
    }

    public int getBotTotalRequests() {
        return mBotPref.getInt(BOT_TOTAL_REQUESTS, 0);
    }

    public void resetBotTotalRequests() {
        mBotPref.edit().putInt(BOT_TOTAL_REQUESTS, 0).apply();
    }

    public void setBotDailyTimestamp(long timestamp) {
        mBotPref.edit().putLong(BOT_DAILY_TIMESTAMP, timestamp).apply();
    }

    public long getBotDailyTimestamp() {
        return mBotPref.getLong(BOT_DAILY_TIMESTAMP, 0);
    }

    public void setBotClientZodiac(String zodiac) {
        mBotPref.edit().putString(BOT_CLIENT_ZODIAC, zodiac).apply();
    }

    public String getBotClientZodiac() {
        return mBotPref.getString(BOT_CLIENT_ZODIAC, StringUtils.EMPTY);
    }

    public void setBotDailyPredictionEnabled(boolean enabled) {
        mBotPref.edit().putBoolean(BOT_DAILY_PREDICTION_ENABLED, enabled).apply();
    }

    public boolean isBotDailyPredictionEnabled() {
        return mBotPref.getBoolean(BOT_DAILY_PREDICTION_ENABLED, false);
    }

    public void setBotGenerated(boolean generated) {
        mBotPref.edit().putBoolean(ASTRO_BOT_GENERATED, generated).apply();
    }

    public boolean hasBotGenerated() {
        return mBotPref.getBoolean(ASTRO_BOT_GENERATED, false);
    }

    public void setBotClientBirthday(String birthday) {
        mBotPref.edit().putString(BOT_CLIENT_BIRTHDAY, birthday).apply();
    }

    public String getBotClientBirthday() {
        return mBotPref.getString(BOT_CLIENT_BIRTHDAY, StringUtils.EMPTY);
    }

    public void setBotLastContact(long timestampInMillis) {
        mBotPref.edit().putLong(BOT_LAST_CONTACT, timestampInMillis).apply();
        Log.d(TAG, "Last contact is: " + AstroChatUtils.convertMillisecondsToString(timestampInMillis));
        // Only logged: the end of the session is shown 300000 ms (five minutes) after the last
        // contact. isBotLastSessionExpired uses its own 24-hour limit.
        long sessionTimestamp = timestampInMillis + 300000L;
        Log.d(TAG, "Session is open until: " + AstroChatUtils.convertMillisecondsToString(sessionTimestamp));
    }

    public boolean isBotLastSessionExpired() {
        long lastContact = mBotPref.getLong(BOT_LAST_CONTACT, 0);
        // 0 means no contact has been recorded, which never counts as expired. Otherwise the
        // session is expired once more than 86400000 ms (24 hours) have passed, for example 25
        // hours after the last contact.
        return lastContact != 0 && (System.currentTimeMillis() - lastContact > 86400000L);
    }

    public void setBotLastState(String lastState) {
        mBotPref.edit().putString(BOT_LAST_STATE, lastState).apply();
    }

    public Pair<String, Boolean> getBotLastState() {
        String lastState = mBotPref.getString(BOT_LAST_STATE, StringUtils.EMPTY);
        // With no stored state, a completed horoscope setup resumes at HOROSCOPE_ENABLED, a known
        // username resumes at BIRTHDAY, and otherwise the state stays empty.
        if (lastState.isEmpty()) {
            if (isHoroscopeProcessCompleted()) {
                lastState = ChatBotManager.HOROSCOPE_ENABLED;
            } else if (!getBotClientUsername().isEmpty()) {
                lastState = ChatBotManager.BIRTHDAY;
            }
        }
        Log.d(TAG, "last state is: " + lastState);
        // The second value tells the caller whether to treat the session as expired along with the
        // state.
        return new Pair<>(lastState, isBotLastSessionExpired());
    }

    /**
     * Clears only the user's identity and the completed flag, and sets the state back to
     * USERNAME_CREATE. Daily-prediction, request count, timestamps, the started flag and the daily
     * list are kept. Each key is applied in its own edit.
     */
    private void resetBotValues() {
        mBotPref.edit().putString(BOT_CLIENT_USERNAME, StringUtils.EMPTY).apply();
        mBotPref.edit().putString(BOT_CLIENT_BIRTHDAY, StringUtils.EMPTY).apply();
        mBotPref.edit().putString(BOT_CLIENT_ZODIAC, StringUtils.EMPTY).apply();
        // The dialogue starts over by asking for the username.
        mBotPref.edit().putString(BOT_LAST_STATE, USERNAME_CREATE).apply();
        mBotPref.edit().putBoolean(HOROSCOPE_PROCESS_COMPLETED, false).apply();
    }

    public void setHoroscopeProcessCompleted(boolean completed) {
        mBotPref.edit().putBoolean(HOROSCOPE_PROCESS_COMPLETED, completed).apply();
    }

    public boolean isHoroscopeProcessCompleted() {
        return mBotPref.getBoolean(HOROSCOPE_PROCESS_COMPLETED, false);
    }

    public void setHoroscopeProcessStarted(boolean started) {
        mBotPref.edit().putBoolean(HOROSCOPE_PROCES_STARTED, started).apply();
    }

    public boolean hasHoroscopeProcessStarted() {
        return mBotPref.getBoolean(HOROSCOPE_PROCES_STARTED, false);
    }

    public void addHoroscopeDailyItem(String item) {
        // Read, modify and write back: the whole list is stored again as a JSON array string. An
        // item already present is not added twice.
        ArrayList<String> list = getHoroscopeDailyMap();
        if (!list.contains(item)) {
            list.add(item);
        }
        try {
            final JSONArray arr = new JSONArray(list);
            mBotPref.edit().putString(HOROSCOPE_DAILY_MAP, arr.toString()).apply();
            Log.d("Preferences", item + " added to map");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeHoroscopeDailyItem(String time) {
        ArrayList<String> list = getHoroscopeDailyMap();
        if (list.contains(time)) {
            // Removes the first equal string. The list is rewritten even when the item was not
            // present.
            list.remove(time);
        }
        try {
            final JSONArray arr = new JSONArray(list);
            mBotPref.edit().putString(HOROSCOPE_DAILY_MAP, arr.toString()).apply();
            Log.d("Preferences", time + " removed from map");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ArrayList<String> getHoroscopeDailyMap() {
        ArrayList<String> results = new ArrayList<>();
        try {
            // When nothing is stored, or the stored text is not a JSON array, the exception is
            // caught and an empty list is returned.
            final JSONArray arr = new JSONArray(mBotPref.getString(HOROSCOPE_DAILY_MAP, StringUtils.EMPTY));
            int len = arr.length();
            if (len > 0) {
                for (int i = 0; i < len; i++) {
                    // Each element is turned into a String, so non-string JSON values come back as
                    // their text form.
                    final String browsedElement = arr.get(i).toString();
                    results.add(browsedElement);
                }
            }
        } catch (JSONException j) {
            j.printStackTrace();
        }
        return results;
    }

    public void setLastHoroscopePrediction(long timestampInMillis) {
        // Stored under a plain key name, unlike the fully qualified keys above.
        mBotPref.edit().putLong(LAST_HOROSCOPE_PREDICTION, timestampInMillis).apply();
    }

    public long getlastHoroscopePrediction() {
        return mBotPref.getLong(LAST_HOROSCOPE_PREDICTION, 0);
    }
}
