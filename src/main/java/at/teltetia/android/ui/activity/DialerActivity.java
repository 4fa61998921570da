package at.teltetia.android.ui.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import at.teltetia.android.R;
import at.teltetia.android.data.CallRateInfo;
import at.teltetia.android.data.Contact;
import at.teltetia.android.data.OnGoingCall;
import at.teltetia.android.db.query.AstroQueries;
import at.teltetia.android.enums.CallStatus;
import at.teltetia.android.service.SinchService;
import at.teltetia.android.ui.base.BaseActivity;
import at.teltetia.android.util.AstroChatUtils;

/**
 * In-call screen. Contact, call state, call duration and remaining talk time follow the broadcasts
 * of SinchService; mute, speaker, bluetooth and hang up are sent to SinchService as actions. The
 * call itself is started by whoever opens this screen (DialPadActivity, CallUtils); without the
 * microphone it is hung up.
 */
public class DialerActivity extends BaseActivity implements View.OnClickListener {

    public static final String CONTACT_EXTRA = "extraContact";
    public static final String CALL_RATE_INFO_EXTRA = "callRateInfo";

    private static final String SINCH_CALL_UPDATE = "at.teltetia.android.SINCH_CALL_UPDATE_BY_SERVICE";
    private static final String CALL_ALREADY_ACTIVE = "at.teltetia.android.CALL_ALREADY_ACTIVE";
    private static final String CALL_STATUS_EXTRA = "at.teltetia.android.SINCH_CALL_UPDATE_STATUS";
    private static final String ONGOING_CALL_EXTRA = "at.teltetia.android.SINCH_ONGOING_CALL_EXTRA";

    private Contact mContact;
    private CallRateInfo mCallRateInfo;

    private TextView mCallStatusTxt;
    private TextView mTimeLeftTxt;
    private Chronometer mChronometer;
    private ImageButton mMuteBtn;
    private ImageButton mSpeakerBtn;
    private ImageButton mBluetoothBtn;

    private boolean mChronometerStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialer);

        mContact = getIntent().getParcelableExtra(CONTACT_EXTRA);
        mCallRateInfo = getIntent().getParcelableExtra(CALL_RATE_INFO_EXTRA);

        TextView contactNameTxt = (TextView) findViewById(R.id.dialer_contact_name);
        TextView contactNumberTxt = (TextView) findViewById(R.id.dialer_contact_number);
        mCallStatusTxt = (TextView) findViewById(R.id.dialer_call_status);
        mTimeLeftTxt = (TextView) findViewById(R.id.dialer_time_left);
        mChronometer = (Chronometer) findViewById(R.id.dialer_chronometer);
        mMuteBtn = (ImageButton) findViewById(R.id.dialer_mute_button);
        mSpeakerBtn = (ImageButton) findViewById(R.id.dialer_speaker_button);
        mBluetoothBtn = (ImageButton) findViewById(R.id.dialer_bluetooth_button);
        mMuteBtn.setOnClickListener(this);
        mSpeakerBtn.setOnClickListener(this);
        mBluetoothBtn.setOnClickListener(this);
        findViewById(R.id.dialer_hangup_button).setOnClickListener(this);

        if (mContact != null) {
            contactNameTxt.setText(mContact.name);
            contactNumberTxt.setText(AstroChatUtils.getInternationalFormattedNumber(mContact.msisdn));
        }

        IntentFilter filter = new IntentFilter(SINCH_CALL_UPDATE);
        filter.addAction(CALL_ALREADY_ACTIVE);
        registerReceiver(mCallUpdateReceiver, filter);

        // An ongoing call (e.g. when coming back from the notification) is shown; a new call only
        // needs the microphone; a screen recreated after its call ended closes.
        OnGoingCall onGoingCall = AstroQueries.fetchOngoingCall(this);
        if (onGoingCall != null) {
            updateCallControls(onGoingCall);
        } else if (savedInstanceState == null && mContact != null && mCallRateInfo != null) {
            checkOrRequestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_PERMISSION_REQUEST_CODE);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mCallUpdateReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        String action;
        switch (v.getId()) {
            case R.id.dialer_mute_button:
                action = "com.astro.chat.application.MUTE";
                break;
            case R.id.dialer_speaker_button:
                action = "com.astro.chat.application.SPEAKER";
                break;
            case R.id.dialer_bluetooth_button:
                action = "com.astro.chat.application.BLUETOOTH";
                break;
            default:
                // The service answers a hang up with STOP_CALL, which closes this screen.
                action = "com.astro.chat.application.HANGUP";
                break;
        }
        Intent intent = new Intent(this, SinchService.class);
        intent.setAction(action);
        startService(intent);
    }

    @Override
    protected void onServiceBound() {
        // nothing to do here
    }

    @Override
    protected void handlePermissionResult(int requestCode, int result) {
        if (requestCode == RECORD_AUDIO_PERMISSION_REQUEST_CODE) {
            if (result != RESULT_OK) {
                Toast.makeText(this, R.string.toast_denied_microphone_permision, Toast.LENGTH_LONG).show();
                startService(new Intent(this, SinchService.class).setAction("com.astro.chat.application.HANGUP"));
                finish();
            }
        }
    }

    @Override
    protected void onNetworkStateChanged(boolean isConnected) {
        if (!isConnected) {
            Toast.makeText(this, R.string.no_internet_connection_warning, Toast.LENGTH_LONG).show();
        }
    }

    private void updateCallControls(OnGoingCall onGoingCall) {
        mMuteBtn.setImageResource(onGoingCall.isMuteOn() ? R.drawable.call_btn_mutemic_active : R.drawable.call_btn_mutemic);
        mSpeakerBtn.setImageResource(onGoingCall.isSpeakerOn() ? R.drawable.call_btn_speakerphone_active : R.drawable.call_btn_speakerphone);
        mBluetoothBtn.setAlpha(onGoingCall.isBluetoothOn() ? 1f : 0.5f);
    }

    /**
     * The base is the service's elapsedRealtime at call establishment, so a screen opened during
     * the call shows the full duration.
     */
    private void startChronometer(long baseTime) {
        if (!mChronometerStarted) {
            mChronometerStarted = true;
            mCallStatusTxt.setText(R.string.call_notification_on_going_call);
            mChronometer.setBase(baseTime);
            mChronometer.start();
        }
    }

    private BroadcastReceiver mCallUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The service refused the call because a native call is active; it already told the
            // user.
            if (CALL_ALREADY_ACTIVE.equals(intent.getAction())) {
                finish();
                return;
            }

            String status = intent.getStringExtra(CALL_STATUS_EXTRA);
            if (status == null) {
                return;
            }
            switch (CallStatus.valueOf(status)) {
                case START_CALL:
                    startChronometer(intent.getLongExtra("extraChronoBaseTime", SystemClock.elapsedRealtime()));
                    break;
                case UPDATE_TIMER:
                    startChronometer(intent.getLongExtra("extraChronoBaseTime", SystemClock.elapsedRealtime()));
                    mTimeLeftTxt.setText(intent.getStringExtra("EXTRA_TIME_STRING"));
                    if (intent.getBooleanExtra("EXTRA_TIME_ENDING", false)) {
                        mTimeLeftTxt.setTextColor(ContextCompat.getColor(DialerActivity.this, R.color.astro_chat_red));
                    }
                    break;
                case UPDATE_ONGOING_CALL:
                    OnGoingCall onGoingCall = intent.getParcelableExtra(ONGOING_CALL_EXTRA);
                    if (onGoingCall != null) {
                        updateCallControls(onGoingCall);
                    }
                    break;
                case STOP_CALL:
                    mChronometer.stop();
                    finish();
                    break;
            }
        }
    };
}
