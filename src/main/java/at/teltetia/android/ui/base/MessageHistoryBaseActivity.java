/*
 * Makes any activity that extends it react, while in the foreground, to the broadcast that marks
 * the start of a message history transfer by opening MessageHistoryReceiverActivity. The receiver
 * is registered in onResume and removed in onPause, so a paused activity opens nothing.
 */
package at.teltetia.android.ui.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AppCompatActivity;

import at.teltetia.android.ui.activity.MessageHistoryReceiverActivity;

public class MessageHistoryBaseActivity extends AppCompatActivity {

    private BroadcastReceiver mMessageHistoryStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // show an activity that informs the user that the message history is being received
            Intent messageHistoryReceiverIntent = new Intent(MessageHistoryBaseActivity.this, MessageHistoryReceiverActivity.class);
            MessageHistoryBaseActivity.this.startActivity(messageHistoryReceiverIntent);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter historyFilter = new IntentFilter("at.teltetia.android.service.MESSAGE_HISTORY_START");
        // Maximum priority puts this receiver first among receivers of an ordered broadcast for
        // this action.
        historyFilter.setPriority(Integer.MAX_VALUE);
        registerReceiver(mMessageHistoryStartedReceiver, historyFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each registration in onResume must be matched here; a second unregister without a new
        // register would throw.
        unregisterReceiver(mMessageHistoryStartedReceiver);
    }
}
