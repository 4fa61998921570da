/*
 * Shows a screen while message history is imported, and closes it when the history-end broadcast
 * arrives or a 40-second countdown runs out, whichever comes first. The receiver and the timer are
 * both started in onResume and stopped in onPause, so each return to the foreground restarts the
 * full timeout.
 */
package at.teltetia.android.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import at.teltetia.android.R;

public class MessageHistoryReceiverActivity extends AppCompatActivity {

    /**
     * In seconds; initCountDown converts it to milliseconds.
     */
    private static final int TIMEOUT_DURATION = 40;

    private TextView mImportedMessagesCount;
    private CountDownTimer mCountDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_history_receiver);
        mImportedMessagesCount = (TextView) findViewById(R.id.imported_messages_count_textView);
        customizeActionBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupHistoryEndReceiver();
        initCountDown();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws when the receiver is not registered, so the exception is
        // caught and printed, and the countdown is still stopped.
        try {
            unregisterReceiver(mMessageHistoryEndReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        stopCountDown();
    }

    /**
     * Set up the broadcast receiver for the end of the message history transfer.
     */
    private void setupHistoryEndReceiver() {
        IntentFilter intentFilter = new IntentFilter("at.teltetia.android.service.MESSAGE_HISTORY_END");
        // Priority only matters for ordered broadcasts, where receivers with a higher priority run
        // before lower-priority ones.
        intentFilter.setPriority(Integer.MAX_VALUE);
        registerReceiver(mMessageHistoryEndReceiver, intentFilter);
    }

    private void initCountDown() {
        // Ticks once a second to log the remaining seconds; after 40 × 1000 ms, onFinish closes
        // the screen.
        mCountDownTimer = new CountDownTimer(TIMEOUT_DURATION * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.d("TIME", String.valueOf(millisUntilFinished / 1000L));
            }

            @Override
            public void onFinish() {
                finish();
            }
        };

        mCountDownTimer.start();
    }

    /**
     * Broadcast receiver for the end of the message import.
     */
    private BroadcastReceiver mMessageHistoryEndReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Customize the action bar as per the activity's requirments.
     */
    private void customizeActionBar() {
        assert getSupportActionBar() != null;
        getSupportActionBar().setTitle(R.string.activity_messagehistory_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // setStatusBarColor exists only from Lollipop on, and the bar-background flag is needed
        // for the color to be drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }
    }

    private void stopCountDown() {
        // Cancelling keeps onFinish from closing the activity while it is paused.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }
}
