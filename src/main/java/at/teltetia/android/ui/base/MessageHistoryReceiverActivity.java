package at.teltetia.android.ui.base;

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

import at.teltetia.android.R;

public class MessageHistoryReceiverActivity extends AppCompatActivity {

    // 40 seconds are our time limit
    private static final int TIMEOUT_DURATION = 40;

    private CountDownTimer mCountDownTimer;

    /**
     * BroadcastReceiver that listens for MessageHistory End Intents.
     */
    private BroadcastReceiver mMessageHistoryEndReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MessageHistoryReceiverActivity.this.finish();
        }
    };

    /**
     * Setup the History End Receiver
     */
    private void setupHistoryEndReceiver() {
        IntentFilter chatFilter = new IntentFilter("at.teltetia.android.service.MESSAGE_HISTORY_END");
        chatFilter.setPriority(Integer.MAX_VALUE);
        registerReceiver(mMessageHistoryEndReceiver, chatFilter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_history_receiver);
        customizeActionBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // register broadcast receiver
        setupHistoryEndReceiver();
        // init count-down-timer
        initCountDown();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws if the receiver is not registered, so wrap it into try/catch
        try {
            // The receiver is registered in onResume and unregistered here on every pause.
            unregisterReceiver(mMessageHistoryEndReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // stop count-down-timer
        stopCountDown();
    }

    private void initCountDown() {
        // Runs 40 × 1000 = 40000 ms and ticks every 1000 ms. The long literal keeps the product in
        // long arithmetic.
        mCountDownTimer = new CountDownTimer(TIMEOUT_DURATION * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Logs the whole seconds left. For example, 39500 ms logs 39.
                Log.d("TIME", String.valueOf(millisUntilFinished / 1000L));
            }

            @Override
            public void onFinish() {
                // Closes the screen after the time limit, even if no end broadcast has arrived.
                MessageHistoryReceiverActivity.this.finish();
            }
        };
        mCountDownTimer.start();
    }

    private void customizeActionBar() {
        getSupportActionBar().setTitle(R.string.activity_messagehistory_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }
    }

    private void stopCountDown() {
        if (mCountDownTimer != null) {
            // Cancelling stops further ticks and onFinish. onResume starts the timer again.
            mCountDownTimer.cancel();
        }
    }
}
