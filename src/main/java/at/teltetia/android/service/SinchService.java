/*
 * Places outgoing Sinch phone-number calls from an Android service that is driven entirely by
 * intent actions. A START_FOREGROUND intent carrying contact, rate and credit extras resets the
 * session, posts the call notification, stores an OnGoingCall and dials. Sinch callbacks then move
 * the call on: onCallEstablished stops the local ringback tone, starts a credit-based countdown
 * and announces the start, and onCallEnded writes a PhoneCall history row and clears the session.
 * Every state change reaches the UI as a SINCH_CALL_UPDATE_BY_SERVICE broadcast tagged with a
 * CallStatus name. A telephony listener blocks new calls while a native call is active, and a
 * proximity wake lock plus a light sensor manage the screen.
 */
package at.teltetia.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import at.teltetia.android.R;
import at.teltetia.android.application.PreferencesManager;
import at.teltetia.android.data.Contact;
import at.teltetia.android.data.OnGoingCall;
import at.teltetia.android.data.PhoneCall;
import at.teltetia.android.data.PhoneCallAggregation;
import at.teltetia.android.db.database.AstroDBOperations;
import at.teltetia.android.db.query.AstroQueries;
import at.teltetia.android.enums.CallStatus;
import at.teltetia.android.ui.activity.DialerActivity;
import at.teltetia.android.util.AstroChatUtils;
import at.teltetia.android.util.DateTimeUtils;

import com.sinch.android.rtc.ClientRegistration;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.Sinch;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.SinchClientListener;
import com.sinch.android.rtc.SinchError;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallClient;
import com.sinch.android.rtc.calling.CallClientListener;
import com.sinch.android.rtc.calling.CallListener;

import java.util.List;
import java.util.UUID;

/**
 * Service that places and controls Sinch phone calls.
 * <p/>
 * The START_FOREGROUND action starts a call and shows a permanent notification
 * with buttons for Hangup, Speaker and Mute. The button intents carry actions
 * that are handled by this service as well.
 */
public class SinchService extends Service implements CallClientListener, CallListener {

    /**
     * Key for the Contact parcelable. START_FOREGROUND is ignored unless this extra and the two
     * below are all present, and the contact's msisdn is the number dialled.
     */
    public static final String CONTACT_EXTRA = "CONTACT_EXTRA";

    /**
     * Key for the call rate as an int. It divides the credits to size the countdown, and -1 is
     * read when it is absent.
     */
    public static final String CALLRATEINFO_EXTRA = "CALLRATEINFO_EXTRA";

    /**
     * Key for the caller's credit as an int. It is multiplied by 60 and divided by the rate to
     * give the call's time limit, and defaults to 0.
     */
    public static final String CREDITS_EXTRA = "CREDITS_EXTRA";

    /**
     * Extra key and value placed on the content intent that opens DialerActivity from the call
     * notification.
     */
    private static final String NOTIFICATION_ACTION = "notificationaction";
    private static final String EXTRA_NOTIFICATION = "extranotification";

    /**
     * Broadcast action that mSinchServiceBroadcastReceiver listens for. Receiving it hangs up and
     * drops the ongoing session.
     */
    public static final String STOP_SINCH_CALL = "StopSinchCall";

    private static final String TAG = "astrochat.SinchService";

    /**
     * Read from preferences in onCreate and passed to initSinch, which takes the Sinch user id
     * from preferences again rather than from this value.
     */
    private String mUserMsisdn;

    /**
     * Member variables
     */
    private TelephonyManager mTelephonyManager;

    /**
     * Current Sinch call. startCallClient sets it, and it is nulled after a successful hangup or
     * in onCallEnded, so code that touches it must allow null.
     */
    private Call mCall;

    private PreferencesManager mPreferences;

    private NotificationCompat.Builder mNotificationBuilder;

    /**
     * Contact of the call in progress. It feeds the notification, the START_CALL broadcast and the
     * history row, and resetCallSessionVars clears it.
     */
    private Contact mCurrentContact;

    /**
     * Speaker, mute and Bluetooth state of the current call, mirrored to the database and
     * broadcast after each toggle. Null means no session: toggles only set the audio mode, the
     * notification is not refreshed and light readings do not brighten the screen.
     */
    private OnGoingCall mOnGoingCall;

    private PowerManager mPowerManager;

    /**
     * Proximity wake lock created once in onCreate. brightenScreen acquires it and wakeLockOff
     * releases it, and both check isHeld, so repeated calls do nothing extra.
     */
    private PowerManager.WakeLock mWakeLock;

    private SensorManager mSensorManager;
    private Sensor mLightSensor;

    /**
     * A new generator is created for each outgoing call and released by stopToneGenerator.
     * mToneGeneratorPlaying is true from the moment the delayed start is scheduled until a stop
     * runs.
     */
    private ToneGenerator toneGenerator;
    private boolean mToneGeneratorPlaying = false;
    /**
     * Handler bound to the thread that creates the service, used only to delay the start of the
     * ringback tone.
     */
    private final Handler mToneHandler = new Handler();

    /**
     * Per-call values that resetCallSessionVars restores. mBaseTime is the elapsedRealtime at
     * connection (-1 before), sent to the UI as the chronometer base. mWarningSoundPlayed keeps
     * the low-credit sound to a single play per call.
     */
    private long mBaseTime = -1;
    private int mCallRate = -1;
    private int mCredits = 0;
    private boolean mWarningSoundPlayed = false;
    /**
     * Proximity level: while the lock is held, the screen turns off when something is near the
     * sensor.
     */
    private int wakeLockLevel = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;
    /**
     * True while the native phone is ringing or off hook, as reported by AstroPhoneStateListener.
     * START_FOREGROUND refuses to dial while it is set.
     */
    private boolean mNativeDialerOffHook = false;

    /**
     * Countdown timer for the remaining call time.
     */
    private CountDownTimer mCountDownTimer;

    /**
     * Local Statics
     */
    public static SinchClient mSinchClient;

    /**
     * Binding is not offered. All control goes through startService intents, so onBind returns
     * null.
     */
    @Override
    @Nullable
    public IBinder onBind(Intent i) {
        return null;
    }

    /**
     * Dispatches on the intent action; intents with no action are ignored. START_STICKY asks the
     * system to recreate the service after it is killed, and a null intent delivered on such a
     * restart does nothing here.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG, "SERVICE  ON START");


        if (intent != null && intent.getAction() != null) {

            if (intent.getAction().equals("com.astro.chat.application.START_FOREGROUND")) {

                Log.d(TAG, "CALL ACTION START_FOREGROUND");

                // A native call is active, so the request is answered with a toast and a
                // CALL_ALREADY_ACTIVE broadcast instead of dialling.
                if (mNativeDialerOffHook) {
                    Toast.makeText(getApplicationContext(), getString(R.string.call_already_in_progress), Toast.LENGTH_LONG).show();
                    sendBroadcast(new Intent("at.teltetia.android.CALL_ALREADY_ACTIVE"));
                } else {

                    // If any of the three extras is missing, the request is dropped with no
                    // feedback.
                    if (intent.hasExtra(CONTACT_EXTRA) && intent.hasExtra(CALLRATEINFO_EXTRA) && intent.hasExtra(CREDITS_EXTRA)) {
                        // Reset comes first so that values from an earlier call cannot carry over.
                        // It also deletes the stored ongoing call, so it has to run before
                        // createOnGoingCall below.
                        resetCallSessionVars();

                        Contact contact = intent.getParcelableExtra(CONTACT_EXTRA);

                        // The foreground notification uses id 12345, the same id under which
                        // recreateNotification posts, so toggles replace this notification rather
                        // than adding a second one.
                        startForeground(12345, createNotification(contact, contact.msisdn, R.drawable.call_btn_speakerphone, R.drawable.call_btn_mutemic));
                        mCurrentContact = contact;
                        mCallRate = intent.getIntExtra(CALLRATEINFO_EXTRA, -1);
                        mCredits = intent.getIntExtra(CREDITS_EXTRA, 0);

                        String phone = contact.msisdn;
                        // The session is broadcast and stored before dialling, so the UI and the
                        // database see it even when dialling then fails.
                        mOnGoingCall = new OnGoingCall();
                        mOnGoingCall.setContactId(mCurrentContact.contactId);
                        mOnGoingCall.setContactNumber(phone);

                        sendOnGoingCallUpdate();

                        AstroDBOperations.createOnGoingCall(this, mOnGoingCall);

                        // With an empty number nothing is dialled. The notification and the
                        // ongoing row remain until a HANGUP or STOP action arrives.
                        if (phone != null && !phone.isEmpty()) {
                            startCallClient(phone);
                        }
                    }

                }

            } else if (intent.getAction().equals("com.astro.chat.application.STOP_FOREGROUND")) {
                Log.d(TAG, "CALL ACTION STOP_FOREGROUND");
                // Hangs up first, then removes the notification; the true argument also cancels
                // it.
                stopCallClient();
                stopForeground(true);

            } else if (intent.getAction().equals("com.astro.chat.application.START_BACKGROUND")) {
                // Only logged; no work is done for this action.
                Log.d(TAG, "CALL ACTION START_BACKGROUND");
            } else if (intent.getAction().equals("com.astro.chat.application.SPEAKER")) {
                Log.d(TAG, "CALL ACTION SPEAKER");
                // The toggle updates OnGoingCall first, and the notification is then rebuilt from
                // it so the button icons match the new state.
                toggleSpeaker();
                recreateNotification();
            } else if (intent.getAction().equals("com.astro.chat.application.MUTE")) {
                Log.d(TAG, "CALL ACTION MUTE");
                toggleMute();
                recreateNotification();
            } else if (intent.getAction().equals("com.astro.chat.application.HANGUP")) {
                Log.d(TAG, "CALL ACTION HANGUP");
                // The catch covers a missing tone generator or call. stopCallClient also catches
                // its own hangup failure.
                try {
                    stopToneGenerator();
                    stopCallClient();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            } else if (intent.getAction().equals("com.astro.chat.application.BLUETOOTH")) {
                // Switching Bluetooth on clears the speaker flag, so rebuilding the notification
                // also refreshes the speaker icon.
                toggleBluetooth();
                recreateNotification();
            }
        }
        return START_STICKY;
    }

    /**
     * Sets up what lives as long as the service: the stop receiver, the native call-state
     * listener, the Sinch client for registered users, the wake lock and the light sensor
     * listener. For unregistered users the client is built later, in startCallClient, when it is
     * still missing.
     */
    @Override
    public void onCreate() {
        Log.d(TAG, "SERVICE  ON CREATE");
        super.onCreate();

        /**
         * Register the receiver that stops the Sinch call
         */
        IntentFilter sinchServiceFilter = new IntentFilter(STOP_SINCH_CALL);
        // Highest priority, so for ordered STOP_SINCH_CALL broadcasts this receiver runs before
        // any others.
        sinchServiceFilter.setPriority(Integer.MAX_VALUE);
        registerReceiver(mSinchServiceBroadcastReceiver, sinchServiceFilter);

        // register listener to phone to detect native call state changes
        mTelephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        // CALL_STATE changes update mNativeDialerOffHook and the native-call flag in preferences.
        mTelephonyManager.listen(new AstroPhoneStateListener(),
                PhoneStateListener.LISTEN_CALL_STATE);

        // Sinch is only initialized for registered users
        mPreferences = PreferencesManager.getInstance(getApplicationContext());
        mUserMsisdn = mPreferences.getUserMsisdn();

        if (mPreferences.isUserRegistered()) {
            initSinch(getApplicationContext(), mUserMsisdn);
        }

        // create the PowerManager objects
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Created here, but only acquired once a call connects, the speaker or Bluetooth is
        // switched off, or the light sensor reports light.
        mWakeLock = mPowerManager.newWakeLock(wakeLockLevel, TAG);

        // sensor manager for the light sensor
        mSensorManager = ((SensorManager) getSystemService(Context.SENSOR_SERVICE));

        // register the sensor listener to listen to the light sensor
        mLightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        // Devices without a light sensor skip registration, so brightening then happens only
        // through call events and toggles.
        if (mLightSensor != null) {
            mSensorManager.registerListener(lightSensorListener, mLightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        Log.d(TAG, "CALL SERVICE CREATED");


    }

    /**
     * Unregisters the stop receiver and the light sensor listener. The wake lock is released here
     * only when no ongoing session exists.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "CALL CLIENT DESTROYED");
        super.onDestroy();
        Log.d(TAG, "CALL SERVICE DESTROYED");

        unregisterReceiver(mSinchServiceBroadcastReceiver);

        if (mOnGoingCall == null) {
            wakeLockOff();
        }

        mSensorManager.unregisterListener(lightSensorListener);

    }

    /**
     * Connects to the SINCH API
     */
    private void initSinch(Context context, String phone) {
        // Builds and starts the static client only for a non-empty phone; an empty one leaves
        // mSinchClient unchanged. phone must not be null, since isEmpty is called on it.
        Log.d(TAG, "INIT SINCH FOR MSISDN:" + phone);
        if (!phone.isEmpty()) {
            // The user id comes from the preferences MSISDN, not from the phone argument. When
            // startCallClient calls this, that argument is the number being dialled.
            mSinchClient = Sinch.getSinchClientBuilder().context(context).userId(mPreferences.getUserMsisdn())
                    .applicationKey("YOUR_SINCH_APP_KEY")
                    .applicationSecret("YOUR_SINCH_APP_SECRET")
                    .environmentHost("clientapi.sinch.com").build();

            mSinchClient.checkManifest();
            mSinchClient.setSupportCalling(true);

            // Incoming signalling comes over a connection kept open in the background instead of
            // push, which matches setSupportPushNotifications(false) below.
            mSinchClient.setSupportActiveConnectionInBackground(true);
            mSinchClient.setSupportPushNotifications(false);
            mSinchClient.startListeningOnActiveConnection();

            // Only onLogMessage acts: a log message equal to onSessionTerminated, ignoring case,
            // hangs up through stopCallClient. The other callbacks are empty.
            mSinchClient.addSinchClientListener(new SinchClientListener() {
                @Override

                public void onClientStarted(SinchClient client) {
                }

                @Override
                public void onClientStopped(SinchClient client) {

                }

                @Override
                public void onClientFailed(SinchClient client, SinchError error) {

                }
                @Override

                public void onRegistrationCredentialsRequired(SinchClient client, ClientRegistration clientRegistration) {

                }

                @Override
                public void onLogMessage(int level, String area, String message) {

                    if (message.equalsIgnoreCase("onSessionTerminated")) {
                        stopCallClient();
                    }

                }
            });

            mSinchClient.start();

        }
    }

    /**
     * Dials phone as a PSTN number through Sinch. An existing call is hung up first, and that
     * teardown broadcasts STOP_CALL and deletes the stored ongoing-call row, including one created
     * just before in onStartCommand.
     */
    private void startCallClient(String phone) {

        Log.d(TAG, "CALL CLIENT STARTED");

        if (mCall != null) {
            stopCallClient();
        }


        if (mSinchClient == null || !mSinchClient.isStarted()) {
            initSinch(getApplicationContext(), phone);
        }

        // Checked again right after initSinch. When the client is not yet started, the user sees
        // the not-available toast and no call is placed.
        if (mSinchClient.isStarted()) {
            // callPhoneNumber calls a phone number rather than another Sinch user. This service
            // registers as the call's listener, so the established and ended callbacks arrive
            // here.
            mCall = mSinchClient.getCallClient().callPhoneNumber(phone);

            mCall.addCallListener(this);

            // Ringback plays until onCallEstablished or a hangup stops it. Audio is then put into
            // in-call mode with the speaker off; OnGoingCall's flags are not changed here.
            startToneGenerator();
            initSpeakerOff();

        } else {
            Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.voice_service_not_available), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Shared teardown for every way a call ends: hangup, wake lock release, STOP_CALL broadcast,
     * deletion of the ongoing-call row and cancellation of the countdown. It also runs when mCall
     * is null, and it can run more than once for one call because onCallEnded calls it too.
     */
    private void stopCallClient() {
        Log.d(TAG, "CALL CLIENT STOPPED");
        try {
            // When mCall is null this throws. The catch then removes the foreground notification,
            // and the rest of the teardown still runs.
            mCall.hangup();
            mCall = null;
        } catch (Exception e) {
            e.printStackTrace();
            stopForeground(true);
        }
        /**
         * Turning Off WakeLock and Light Sensor
         */

        wakeLockOff();

        // start broadcast intent to update UI about stop call status
        Intent sinchCallUpdateIntent = new Intent("at.teltetia.android.SINCH_CALL_UPDATE_BY_SERVICE");

        sinchCallUpdateIntent.putExtra("at.teltetia.android.SINCH_CALL_UPDATE_STATUS", CallStatus.STOP_CALL.name());

        sendBroadcast(sinchCallUpdateIntent);


        // delete ongoing call from db on stop call
        AstroDBOperations.deleteOngoingCall(getApplicationContext());

        // Cancelling here keeps onFinish from calling back into this method after the call has
        // already ended some other way.
        stopRemainingTimeCountDown();

    }

    /**
     * Only logged; the audible ringback comes from the local tone generator.
     */
    @Override
    public void onCallProgressing(Call call) {
        Log.d(TAG, "CALL Progreess" + call.getCallId());
    }

    /**
     * Marks the start of billed time. The tone stops, mBaseTime is taken from elapsedRealtime, the
     * clock Android's Chronometer uses for its base, and the countdown starts from the credits and
     * rate passed with START_FOREGROUND.
     */
    @Override
    public void onCallEstablished(Call call) {
        Log.i(TAG, "CALL CLIENT: call established " + call.getCallId() + " state " + call.getState().name());

        if (mToneGeneratorPlaying) {
            stopToneGenerator();
        }
        mBaseTime = SystemClock.elapsedRealtime();

        // start count down timer for available time

        startRemainingTimeCountDown(calculateStartingAvalailableTime(mCallRate));

        // broadcast to the UI that the call has started
        Intent sinchCallUpdateIntent = new Intent("at.teltetia.android.SINCH_CALL_UPDATE_BY_SERVICE");
        sinchCallUpdateIntent.putExtra("at.teltetia.android.SINCH_CALL_UPDATE_STATUS", CallStatus.START_CALL.name());
        // extraContact is the same key createNotification puts on the DialerActivity intent.
        sinchCallUpdateIntent.putExtra("extraContact", mCurrentContact);

        sinchCallUpdateIntent.putExtra("extraChronoBaseTime", mBaseTime);
        sendBroadcast(sinchCallUpdateIntent);

        /**
         *  Call has been established . Bring Screen On.
         */

        brightenScreen();

    }

    /**
     * Runs whenever the call ends, whether it was hung up here, hung up by the other side or
     * failed. After the shared teardown it writes a history row and then resets the session. The
     * row is marked incoming = false on every path, including incoming calls subscribed in
     * onIncomingCall.
     */
    @Override
    public void onCallEnded(Call call) {
        Log.i(TAG, "CALL CLIENT: call ended" + call.getCallId());

        if (mToneGeneratorPlaying) {
            stopToneGenerator();
        }

        stopRemainingTimeCountDown();

        // stop call on call ended.
        stopCallClient();

        /**
         * Update PhoneCall table
         */

        try {


            // mCurrentContact is null once resetCallSessionVars has run, and then no history row
            // is written.
            if (mCurrentContact != null) {

                PhoneCallAggregation phoneCallAggregation = AstroQueries.queryPhoneCallAggregationByMsisdn(getApplicationContext(), mCurrentContact.msisdn);

                // The first call to an MSISDN creates its aggregation with a random UUID id. Later
                // calls reuse the id that the query returns.
                if (phoneCallAggregation == null) {
                    phoneCallAggregation = new PhoneCallAggregation();
                    phoneCallAggregation.id = UUID.randomUUID().toString();

                    AstroDBOperations.insertPhoneCallAggregationToDB(getApplicationContext(), phoneCallAggregation.id, mCurrentContact.msisdn, mCurrentContact.name);

                }

                PhoneCall aggregatedCall = new PhoneCall();
                aggregatedCall.contactName = mCurrentContact.name;
                aggregatedCall.contactMsisdn = mCurrentContact.msisdn;
                aggregatedCall.phoneCallAggregationId = phoneCallAggregation.id;
                // The Sinch call id becomes the row id, so each call yields one row.
                aggregatedCall.id = call.getCallId();
                aggregatedCall.timestamp = DateTimeUtils.getJavaScriptFriendlyDateString();
                aggregatedCall.incoming = false;

                // An established time of 0 means the call never connected, and the duration stays
                // 0. Otherwise the difference of ended and established times is multiplied by
                // 1000; for example, established 1000 and ended 1065 store 65000.
                if (call.getDetails().getEstablishedTime() == 0) {
                    aggregatedCall.duration = 0;
                } else {
                    try {
                        long callduration = (call.getDetails().getEndedTime() - call.getDetails().getEstablishedTime()) * 1000L;
                        aggregatedCall.duration = callduration;
                    } catch (Exception e) {
                        e.printStackTrace();
                        aggregatedCall.duration = 0;
                    }
                }

                AstroDBOperations.insertPhoneCallToDB(getApplicationContext(), aggregatedCall);

                mCall = null;
                mCurrentContact = null;

            }
        } catch (Exception e) {
            // A failure while writing history is only printed, so the reset and stopForeground
            // below still run.
            e.printStackTrace();
        }

        resetCallSessionVars();

        stopForeground(true);

    }

    /**
     * Left empty because push notifications are switched off on the client in initSinch.
     */
    @Override
    public void onShouldSendPushNotification(Call call, List<PushPair> pushPairs) {

    }

    /**
     * Incoming calls are neither answered nor declined here. The service only subscribes to their
     * events, so their end also passes through onCallEnded.
     */
    @Override
    public void onIncomingCall(final CallClient callClient, Call incomingCall) {
        Log.d(TAG, "...onIncomingCall");
        incomingCall.addCallListener(this);
    }

    /**
     * Resets the variables regarding a call session
     */
    private void resetCallSessionVars() {

        // Restores the per-call values, where -1 marks "not set", and deletes the stored ongoing
        // call.
        mBaseTime = -1;
        mCallRate = -1;
        mCredits = 0;
        mWarningSoundPlayed = false;
        mCurrentContact = null;
        mOnGoingCall = null;
        AstroDBOperations.deleteOngoingCall(this);
    }

    /**
     * The flag is set before playback starts, so later ticks skip the sound. The MediaPlayer is a
     * local and is not stopped when the call ends.
     */
    private void playWarningSound() {
        mWarningSoundPlayed = true;
        MediaPlayer mp = MediaPlayer.create(this, R.raw.snd_warning_nocredits);
        mp.start();
    }

    /**
     * Starts the count down timer.
     * It calls every second onTick method to broadcast the
     * remaining time to the UI.
     */
    private void startRemainingTimeCountDown(long millis) {

        // Ticks every 1000 ms, and each tick broadcasts the remaining time. At 0 or negative
        // millis, CountDownTimer calls onFinish at once, so zero credits end the call as soon as
        // it connects.
        mCountDownTimer = new CountDownTimer(millis, 1000) {
            public void onTick(long millisUntilFinished) {

                // At 61000 ms left the UI gets a normal update. At 60000 ms or less the ending
                // flag is set and the one-time warning sound plays.
                if (millisUntilFinished > 60000) {
                    updateTime(false, millisUntilFinished);
                } else {
                    updateTime(true, millisUntilFinished);

                    if (!mWarningSoundPlayed) {
                        playWarningSound();
                    }
                }

            }

            public void onFinish() {
                  /* Disconnect the call when no credits are available. */
                stopCallClient();
            }
        };
        mCountDownTimer.start();
    }

    /**
     * Does nothing when no timer was ever started. A cancelled timer stays in the field until the
     * next call replaces it.
     */
    private void stopRemainingTimeCountDown() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }

    /**
     * Broadcasts the remaining time to the UI
     *
     * @param millis - Estimated long time to display as string
     */
    private void updateTime(boolean isTimeEnding, long millis) {

        String time = AstroChatUtils.convertMillisecondsToString(millis);
        Log.d("count down approach", time);

        // Each tick carries the remaining time as text and as an ending flag, along with the same
        // base time that START_CALL sent.
        Intent sinchCallUpdateIntent = new Intent("at.teltetia.android.SINCH_CALL_UPDATE_BY_SERVICE");
        sinchCallUpdateIntent.putExtra("at.teltetia.android.SINCH_CALL_UPDATE_STATUS", CallStatus.UPDATE_TIMER.name());
        sinchCallUpdateIntent.putExtra("extraChronoBaseTime", mBaseTime);
        sinchCallUpdateIntent.putExtra("EXTRA_TIME_STRING", time);
        sinchCallUpdateIntent.putExtra("EXTRA_TIME_ENDING", isTimeEnding);
        this.sendBroadcast(sinchCallUpdateIntent);

    }

    /**
     * Calculates from the credits and call rate how long the call may last.
     *
     * @param callRate -call rate per minute
     * @return - Estimated long time
     */
    private long calculateStartingAvalailableTime(int callRate) {

        // Credits times 60 divided by the rate gives seconds. For example, 100 credits at rate 70
        // gives 6000 / 70 = 85.71.
        double minutes = (double) (mCredits * 60) / callRate;

        // The cast binds before the multiplication, so fractional seconds are dropped: 85.71
        // becomes 85, and the result is 85000 ms.
        return (long) minutes * 1000L;

    }

    /**
     * Builds the ongoing-call notification. Tapping it opens DialerActivity with the contact, and
     * three actions send HANGUP, SPEAKER and MUTE back to this service. speaker and mute are
     * drawable ids chosen by the caller; name is used only as the title when cnt is null.
     */
    private Notification createNotification(Contact cnt, String name, int speaker, int mute) {


        //Adding Action so that we can get back
        Intent notificationIntent = new Intent(this, DialerActivity.class);
        notificationIntent.setAction("START");  //must not be null

        notificationIntent.putExtra(EXTRA_NOTIFICATION, NOTIFICATION_ACTION);
        notificationIntent.putExtra("extraContact", cnt); //Passing on a value

        // With flags 0, an existing PendingIntent that matches is returned unchanged, because
        // extras do not count toward the match.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 12345, notificationIntent, 0);

        /**Get all pending intents for operations on in call foreground activity*/

        Intent hangupIntent = new Intent(this, SinchService.class);
        hangupIntent.setAction("com.astro.chat.application.HANGUP");
        // The three service intents share request code 0 but differ in action, so each one gets
        // its own PendingIntent.
        PendingIntent ppHangupIntent = PendingIntent.getService(this, 0, hangupIntent, 0);


        Intent mutenotifica = new Intent(this, SinchService.class);
        mutenotifica.setAction("com.astro.chat.application.MUTE");
        PendingIntent ppMuteIntent = PendingIntent.getService(this, 0, mutenotifica, 0);

        Intent speakerNotifica = new Intent(this, SinchService.class);
        speakerNotifica.setAction("com.astro.chat.application.SPEAKER");
        PendingIntent ppSpeakerIntent = PendingIntent.getService(this, 0, speakerNotifica, 0);



        //Back notification press
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(DialerActivity.class);
        stackBuilder.addNextIntent(notificationIntent);

        /*
        *We make sure the notification contact is not null.
        *If our contact is null, at least provide the phone number.
        * */

        if (cnt == null) {

            // When there is no contact, a placeholder carries the given name or number as the
            // title.
            cnt = new Contact();
            cnt.name = name;

        }

        mNotificationBuilder = new NotificationCompat.Builder(this);
        mNotificationBuilder.setContentTitle(cnt.name)
                .setContentText(getResources().getString(R.string.call_notification_on_going_call))
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentIntent(pendingIntent).setAutoCancel(true)
                .addAction(R.drawable.ic_stat_notification, getResources().getString(R.string.call_notification_hangup), ppHangupIntent)
                .addAction(speaker, getResources().getString(R.string.call_notification_speaker), ppSpeakerIntent)
                .addAction(mute, getResources().getString(R.string.call_notification_mute), ppMuteIntent)
                .build();

        Notification notification = mNotificationBuilder.build();


        return notification;

    }


    /**
     * Re-posts the call notification with the current speaker and mute icons.
     */

    private void recreateNotification() {

        // Posts under id 12345, replacing the foreground notification, with the active icon for
        // each of speaker and mute that OnGoingCall reports on. A null contact throws on
        // cnt.msisdn and is caught, so nothing is posted; with no ongoing call nothing is posted
        // either.
        Contact cnt = mCurrentContact;

        try {
            String phone = cnt.msisdn;


            if (mOnGoingCall != null) {
                // refresh the state of the notification
                int speakerIconId = R.drawable.call_btn_speakerphone;
                int muteIconId = R.drawable.call_btn_mutemic;

                if (mOnGoingCall.isSpeakerOn()) {
                    speakerIconId = R.drawable.call_btn_speakerphone_active;
                }

                if (mOnGoingCall.isMuteOn()) {
                    muteIconId = R.drawable.call_btn_mutemic_active;
                }

                NotificationManager manager = ((NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE));
                manager.notify(12345, createNotification(cnt, phone, speakerIconId, muteIconId));

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Starts the tone generator while the Sinch call is ringing.
     */
    private void startToneGenerator() {

        Log.d(TAG, "Tone Generator Started");
        // The tone plays on the ring stream at ten steps below ToneGenerator's maximum volume.
        toneGenerator = new ToneGenerator(AudioManager.STREAM_RING, ToneGenerator.MAX_VOLUME - 10);

        // Do not play the tone generator immediately. The start is posted rather than slept for, so
        // the main thread runs on; it counts as playing at once, so stopToneGenerator cancels it.
        mToneGeneratorPlaying = true;
        mToneHandler.postDelayed(() -> {
            toneGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE);
            Log.d(TAG, "CALL Tone Generator Started");
        }, 2000);

    }

    /**
     * Stops the tone generator when the call is established
     */
    private void stopToneGenerator() {
        // Drops a start that is still waiting in the handler, so a hangup within the first 2
        // seconds never hears the tone. A second call finds the flag cleared and skips stop and
        // release.
        mToneHandler.removeCallbacksAndMessages(null);
        try {
            if (toneGenerator != null && mToneGeneratorPlaying) {
                toneGenerator.stopTone();
                toneGenerator.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Log.d(TAG, "CALL Tone Generator Stopped");
            mToneGeneratorPlaying = false;
        }
    }

    /**
     * Switches audio to in-call mode with the speaker off
     */
    private void initSpeakerOff() {

        Log.d(TAG, "CALL initSpeakerOff");

        // Puts audio into in-call mode with the speakerphone off. OnGoingCall is not touched, so
        // its speaker flag is left as it was.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_CALL);
        audioManager.setSpeakerphoneOn(false);

    }

    private void toggleSpeaker() {

        // Turning the speaker on drops Bluetooth SCO when it was active and records the replaced
        // source in previousSource. Turning it off returns to Bluetooth when that was the previous
        // source. The new state is stored and broadcast; with no session, only the audio mode is
        // set.
        AudioManager audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        audioManager.setMode(AudioManager.MODE_IN_CALL);
        /**
         * Toggle the Speaker  and  store On/Off value in Database
         */
        if (mOnGoingCall != null) {

            if (!mOnGoingCall.isSpeakerOn()) {
                Log.d(TAG, "CALL SpeakerON");

                /*
                   Remember the audio source that was active before the speaker
                */


                if (mOnGoingCall.isBluetoothOn()) {
                    mOnGoingCall.setBluetoothOn(false);
                    audioManager.stopBluetoothSco();
                    // previousSource holds an OnGoingCall.AUDIO_SOURCES ordinal, or -1 for none,
                    // so reordering that enum changes what stored values mean.
                    mOnGoingCall.setPreviousSource(OnGoingCall.AUDIO_SOURCES.BLUETOOTH.ordinal());
                } else {
                    mOnGoingCall.setPreviousSource(OnGoingCall.AUDIO_SOURCES.SPEAKER.ordinal());
                }

                audioManager.setSpeakerphoneOn(true);
                mOnGoingCall.setSpeakerOn(true);
                // Released so the proximity sensor stops turning the screen off while the speaker
                // is in use.
                wakeLockOff();
            } else {
                Log.d(TAG, "CALL SpeakerOFF");
                audioManager.setSpeakerphoneOn(false);
                mOnGoingCall.setSpeakerOn(false);


                // Example: Bluetooth is on and speaker is pressed, so previous becomes BLUETOOTH.
                // Pressing speaker again calls toggleBluetooth, which turns it back on and stores
                // and broadcasts as well, so the update happens twice.
                if (mOnGoingCall.getPreviousSource() == OnGoingCall.AUDIO_SOURCES.BLUETOOTH.ordinal()) {
                    toggleBluetooth();
                } else {
                    mOnGoingCall.setPreviousSource(-1);
                }

                    /*
                    When speaker is OFF  bring the screen ON as well
                   */

                brightenScreen();

            }
            AstroDBOperations.updateOngoingCall(this, mOnGoingCall);
            sendOnGoingCallUpdate();
        }

    }

    private void toggleBluetooth() {
        // Mirror of toggleSpeaker. Turning Bluetooth on starts SCO and clears the speaker flag;
        // turning it off restores the speaker when previousSource says SPEAKER.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_CALL);

        if (mOnGoingCall != null) {

            if (!mOnGoingCall.isBluetoothOn()) {
                Log.d(TAG, "CALL BluetoothON");
                audioManager.startBluetoothSco();

                mOnGoingCall.setSpeakerOn(false);
                mOnGoingCall.setBluetoothOn(true);
                wakeLockOff();

                // previousSource stays SPEAKER when the speaker was what Bluetooth replaced, and
                // becomes BLUETOOTH otherwise.
                if (mOnGoingCall.getPreviousSource() == OnGoingCall.AUDIO_SOURCES.SPEAKER.ordinal()) {
                    mOnGoingCall.setPreviousSource(OnGoingCall.AUDIO_SOURCES.SPEAKER.ordinal());
                } else {
                    mOnGoingCall.setPreviousSource(OnGoingCall.AUDIO_SOURCES.BLUETOOTH.ordinal());
                }

            } else {
                Log.d(TAG, "CALL BluetoothOFF");
                audioManager.stopBluetoothSco();
                mOnGoingCall.setBluetoothOn(false);

                // Bluetooth that replaced the speaker calls toggleSpeaker here. The speaker flag
                // was cleared when Bluetooth came on, so that call takes its "on" branch and turns
                // the speaker back on.
                if (mOnGoingCall.getPreviousSource() == OnGoingCall.AUDIO_SOURCES.SPEAKER.ordinal()) {
                    toggleSpeaker();
                } else {
                    mOnGoingCall.setPreviousSource(-1);
                }

                brightenScreen();


            }

            AstroDBOperations.updateOngoingCall(this, mOnGoingCall);
            sendOnGoingCallUpdate();
        }
    }

    private void toggleMute() {
        // Mutes or unmutes the device microphone through AudioManager, then stores and broadcasts
        // the new flag.
        AudioManager audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        audioManager.setMode(AudioManager.MODE_IN_CALL);

        /**
         * Toggle the Mute  and  store On/Off value in Database
         */

        if (mOnGoingCall != null) {
            if (!mOnGoingCall.isMuteOn()) {
                Log.d(TAG, "CALL MuteON");
                audioManager.setMicrophoneMute(true);
                mOnGoingCall.setMuteOn(true);

            } else {
                Log.d(TAG, "CALL MuteOFF");
                audioManager.setMicrophoneMute(false);
                mOnGoingCall.setMuteOn(false);
            }

            AstroDBOperations.updateOngoingCall(this, mOnGoingCall);
            sendOnGoingCallUpdate();
        }

    }


    /**
     * This method is called by various methods where we toggle something in ongoingcall object.
     * After  any toggle there need to inform UI  dialer activity with the updated current state of call.
     */


    private void sendOnGoingCallUpdate() {
        // Sent once when a session starts and again after every toggle. The extra is mOnGoingCall
        // itself, which is null after a stop broadcast.
        Intent sinchCallUpdateIntent = new Intent("at.teltetia.android.SINCH_CALL_UPDATE_BY_SERVICE");
        sinchCallUpdateIntent.putExtra("at.teltetia.android.SINCH_CALL_UPDATE_STATUS", CallStatus.UPDATE_ONGOING_CALL.name());
        sinchCallUpdateIntent.putExtra("at.teltetia.android.SINCH_ONGOING_CALL_EXTRA", mOnGoingCall);
        this.sendBroadcast(sinchCallUpdateIntent);
    }

    /**
     * The light listener is unregistered only when the lock was held. onCreate is the only place
     * that registers it, so after this, light readings no longer brighten the screen until the
     * service is created again.
     */
    private void wakeLockOff() {
        Log.d(TAG, "wake lock OFF");
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
            mSensorManager.unregisterListener(lightSensorListener);
        }
    }

    /**
     * Acquired with no timeout. While it is held, the proximity sensor turns the screen off near
     * the ear and back on otherwise.
     */
    private void brightenScreen() {

        Log.d(TAG, "wake lock ON");
        // turn on wake lock if is was not turned on yet
        if (!mWakeLock.isHeld()) {
            System.out.println("brightenScreen");
            mWakeLock.acquire();
        }
    }

    /**
     * Catches Attempts for Cancel the Call
     */
    private BroadcastReceiver mSinchServiceBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A STOP_SINCH_CALL broadcast ends the call like HANGUP and also drops the session,
            // which disables toggles and light-based brightening until the next call starts.
            try {
                stopToneGenerator();
                stopCallClient();
                mOnGoingCall = null;
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }
        }

    };

    /**
     * A PhoneStateListener to listen call state changes on the phone
     */
    private class AstroPhoneStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String nativeIncomingNumber) {
            super.onCallStateChanged(state, nativeIncomingNumber);

            // unknown states keep the current value
            boolean checkForActiveCall = mNativeDialerOffHook;

            // RINGING counts as active too, so a ringing native call also blocks new Sinch calls.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.i(TAG, "onCallStateChanged: CALL_STATE_IDLE");
                    checkForActiveCall = false;
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.i(TAG, "onCallStateChanged: CALL_STATE_RINGING");
                    checkForActiveCall = true;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.i(TAG, "onCallStateChanged: CALL_STATE_OFFHOOK");
                    checkForActiveCall = true;
                    break;
                default:
                    Log.i(TAG, "UNKNOWN_STATE: " + state);
                    break;
            }

            mNativeDialerOffHook = checkForActiveCall;
            // The same flag is also written to preferences as the native-call state.
            PreferencesManager.getInstance(getApplicationContext()).setOnGoingNativeCall(checkForActiveCall);
        }
    }


    /**
     * Light sensor listener
     */
    SensorEventListener lightSensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {

            // During a call without the speaker, readings of 2 lux or more acquire the wake lock.
            // Darker readings leave it as it is, and nothing here releases it.
            if (event.sensor.getType() == Sensor.TYPE_LIGHT) {

                float lux = event.values[0];

                if (mOnGoingCall != null && !mOnGoingCall.isSpeakerOn()) {
                    if (!(lux < 2)) {
                        brightenScreen();
                    }
                }

            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

    };

}
