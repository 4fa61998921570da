/*
 * Turns an SMS_RECEIVED broadcast into a UserVerificationEvent posted on the default EventBus.
 * Each PDU is parsed, and a body containing the welcome text yields a token made of all its
 * digits.
 */
package at.teltetia.android.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import at.teltetia.android.registration.event.UserVerificationEvent;

import org.greenrobot.eventbus.EventBus;

public class IncomingSMSReceiver extends BroadcastReceiver {

	private EventBus eventBus = EventBus.getDefault();

	@Override
	public void onReceive(Context context, Intent intent) {
		this.parseIncomingSMS(intent);
	}

	private void parseIncomingSMS(Intent intent) {
		Log.d("IncomingSMSReceiver", "parse incoming message");
		UserVerificationEvent event = null;
		if("android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
			Bundle bundle = intent.getExtras();
			if(bundle!=null) {
				try {
					Object[] pdus = (Object[]) bundle.get("pdus");
					SmsMessage[] incomingSMS = new SmsMessage[pdus.length];
					// Each PDU is handled as its own message. If several match, the last one's
					// event is posted.
					for(int i=0; i<incomingSMS.length; i++) {
						incomingSMS[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
						String msg = incomingSMS[i].getMessageBody();

						if(msg.contains("Welcome to AstroChat")){
							// Strips every non-digit, so "Welcome to AstroChat, code 12-34" gives
							// "1234".
							String token = msg.replaceAll("[^\\d]", "");
							event = new UserVerificationEvent("SmsReceived", token);
						}
					}

				} catch (Exception e) {
					// Any failure, such as a missing "pdus" extra or a bad PDU, replaces any
					// earlier event with a failure event.
					event = new UserVerificationEvent("SmsFailure");
					e.printStackTrace();
				}
			}
			// Nothing is posted when no body matched.
			if(event!=null) this.eventBus.post(event);
		}
	}
}
