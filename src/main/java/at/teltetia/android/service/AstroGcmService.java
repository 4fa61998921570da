/*
 * Handles push messages. On each message it reloads the notification setting and a preference
 * snapshot, broadcasts a request to upload preferences when a snapshot exists, and then acts on
 * the type entry. A custom message shows a notification with the title and body it carries. A
 * friend message marks the given number as an app user in the local contact store and announces
 * that contact. Notifications appear only while the user's setting is on, but the database update
 * in the friend case runs either way.
 */
package at.teltetia.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import at.teltetia.android.R;
import at.teltetia.android.application.PreferencesManager;
import at.teltetia.android.data.Contact;
import at.teltetia.android.db.database.AstroDBOperations;
import at.teltetia.android.db.query.AstroQueries;
import at.teltetia.android.ui.activity.MainActivity;
import at.teltetia.android.util.JsonParser;

import com.google.android.gms.gcm.GcmListenerService;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class AstroGcmService extends GcmListenerService {
	
	private static final String TAG = "AstroGcmService";
	
	private static final long TYPING_UPDATE_MAX_DELAY = 15;
	
	private Timer mTimer;
	
	private TimerTask mTimerTask;
	
	/**
	 * Reloaded at the start of every message, and checked before either kind of notification is
	 * shown.
	 */
	private boolean mNotifications;
	
	private int mReceivedCredits = 0;
	
	/**
	 * Rebuilt for every message; a non-null value triggers the upload broadcast.
	 */
	private JSONObject mPrefsObject = null;
	
	private PreferencesManager mPreferencesManager;
	
	private EventBus mEventBus = EventBus.getDefault();
	
	/**
	 * Every new-contact notification uses this id, so each one replaces the one shown before;
	 * custom notifications use their own ids.
	 */
	public static final int NOTIFICATION_ID = 1;
	
	@Override
	public void onMessageReceived(String from, Bundle data) {
		super.onMessageReceived(from, data);
		// If data or its type entry is missing, this stays empty and matches no case, so the
		// message only goes through the preference step below.
		String type = "";
		if(data != null && data.containsKey("type")) type = data.getString("type");
		
		mPreferencesManager = PreferencesManager.getInstance(this.getApplicationContext());
		mNotifications = mPreferencesManager.isNotificationEnabled();
		// The upload broadcast is sent before the type is handled, on every message whatever its
		// type.
		mPrefsObject = getPreferencesJSON();
		if(mPrefsObject != null) {
			sendBroadcast(new Intent("at.teltetia.android.service.SERVICE_UPLOAD_PREFERENCES"));
		}
		
		switch(type) {
			case "custom":
				// Both title and body are required; if either is missing, nothing is shown.
				if(data != null && data.containsKey("title") && data.containsKey("body")) {
					String title = data.getString("title");
					String body = data.getString("body");
					if(mNotifications) sendCustomNotification(title, body);
				}
				break;
			case "friend":
				String friend = data.getString("friend");
				// A missing or empty friend number ends handling without any change.
				if(friend != null && !friend.isEmpty()) {
					Contact contact = AstroQueries.queryContactWithPhoneNumber(getApplicationContext(), friend);
					// Numbers already marked as app users, and the user's own number, are skipped,
					// so they get no repeated update and no notification.
					if(contact != null && contact.isAstroUser) break;
					if(friend.equals(PreferencesManager.getInstance(getApplicationContext()).getUserMsisdn())) break;
					Bundle changes = new Bundle();
					changes.putBoolean("isAstroUser", true);
					// The update runs even when no local contact was found, but then the
					// notification below does nothing, because it needs a contact.
					AstroDBOperations.updateAstroContact(getApplicationContext(), changes, friend);
					if(mNotifications) sendNewAstroContactNotification(contact);
				}
				break;
		}		
	}
	
	/**
	 * Does nothing for a null contact. The title uses the contact's name, or its msisdn when the
	 * name is null or empty. FLAG_CANCEL_CURRENT cancels any earlier matching pending intent with
	 * request code 0 before a new one that opens MainActivity is made.
	 */
	private void sendNewAstroContactNotification(Contact contact) {
		if(contact != null) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			Intent intent = new Intent(this, MainActivity.class);
			PendingIntent openActivityIntent = PendingIntent.getActivity(this, 0, intent, 
					PendingIntent.FLAG_CANCEL_CURRENT);
			String name = (contact.name != null && !contact.name.isEmpty()) ? contact.name : contact.msisdn;
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.ic_stat_notification)
					.setContentTitle(String.format(getResources().getString(R.string.new_astro_chat_contact_notification_title), name))
					.setAutoCancel(true)
					.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
					.setContentText(getResources().getString(R.string.new_astro_chat_contact_notification_text))
					.setTicker(String.format(getResources().getString(R.string.new_astro_chat_contact_notification_title), name))
					.setPriority(Notification.PRIORITY_MAX);
			mBuilder.setContentIntent(openActivityIntent);
			notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		}
	}
	
	private void sendCustomNotification(String title, String body) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Seconds since the epoch (3,500 ms gives 3), used as both notification id and request
		// code. Messages in different seconds stay as separate notifications, while one in the
		// same second replaces the earlier one.
		int id = (int) (System.currentTimeMillis() / 1000);
		Intent intent = new Intent(this, MainActivity.class);
		PendingIntent openActivityIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.ic_stat_notification)
			.setContentTitle(title)
			.setAutoCancel(true)
			.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
			.setContentText(body)
			.setTicker(body)
			.setPriority(Notification.PRIORITY_MAX);
		mBuilder.setContentIntent(openActivityIntent);
		notificationManager.notify(id, mBuilder.build());
	}
	
	/**
	 * A null result means no upload broadcast is sent in onMessageReceived.
	 */
	private JSONObject getPreferencesJSON() {
		return JsonParser.preferenceToJson(getApplicationContext());
	}
	
}
