/*
 * Handles an install-referrer broadcast by storing the raw referrer and deriving an install
 * referrer from it. On the first broadcast only, tracked by a boolean in the default shared
 * preferences, it either starts a post-installation pixel task with telephony details or stores a
 * CPA referrer and publisher id. The "in*" and "ac*" prefixes are tested on a URL-encoded copy of
 * the referrer, and the decoded form is used only for logging.
 */
package at.teltetia.android.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import at.teltetia.android.application.PreferencesManager;
import at.teltetia.android.util.PostInstallationPixelTask;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CampaignReceiver extends BroadcastReceiver {

	static final String LOG_TAG = CampaignReceiver.class.getSimpleName();

	/**
	 * Reassigned on every onReceive before any use.
	 */
	private PreferencesManager mPreferencesManager;

	@Override
	public void onReceive(Context context, Intent intent) {

		String referrer = intent.getStringExtra("referrer");
		mPreferencesManager = PreferencesManager.getInstance(context);

		Log.d(LOG_TAG, "Campaign Receiver received broadcast");
		if (referrer != null) {
			Log.d(LOG_TAG, "raw: " + referrer);

			mPreferencesManager.setCampaignReceiverListArray(referrer);

			Log.d(LOG_TAG, "Campaign stored to preferences- " + referrer);

			String finalReferrer = referrer;
			// Takes the text between the first and second '='. For example, "referrer=abc" gives
			// "abc", "referrer=a=b" gives "a", and "referrer=" gives "".
			if (referrer.contains("referrer=")) {
				finalReferrer = referrer.split("=", -1)[1];
			}

			// Every "astrochat_" is removed, so "astrochat_x1" is stored as "x1". Without that
			// marker, no install referrer is written.
			if (finalReferrer.contains("astrochat_")) {
				finalReferrer = finalReferrer.replaceAll("astrochat_","");
				mPreferencesManager.setInstallReferrer(finalReferrer);
			}

			String channel = "";
			String publisherId = "";
			String cpaReferrer = "";
			try {
				// Encodes the raw referrer, not finalReferrer. If encoding throws, channel stays
				// "".
				channel = URLEncoder.encode(referrer, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			Pattern p;
			// "cpa1:pub9" gives cpaReferrer "cpa1" and publisherId "pub9", and any further
			// segments are ignored. Without a colon, both stay empty.
			if(referrer.contains(":")){
				String[] referrerParam = referrer.split(":", -1);
				cpaReferrer = referrerParam[0];
				publisherId = referrerParam[1];
			}


			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			// Defaults to false, so the branch runs until the flag is set to true below.
			boolean firstTime = pref.getBoolean("firstTime", false);

			if (!firstTime) {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				String countryISO = "";
				String networkOperator = "";
				String deviceId = "";
				// If a telephony call throws, the values not yet read stay as empty strings.
				try {
					countryISO = tm.getSimCountryIso().toUpperCase();
					networkOperator = tm.getNetworkOperator().toUpperCase();
					deviceId = tm.getDeviceId();
				} catch (Exception e) {
					e.printStackTrace();
				}

				p = Pattern.compile(".*ac\\*.*");
				Matcher m = p.matcher(channel);

				// Both patterns start with ".*", so lookingAt matches the marker anywhere in the
				// channel. "in*" is tested first, so a channel holding both markers goes to the
				// pixel task. replaceFirst strips only the first occurrence.
				if(Pattern.compile(".*in\\*.*").matcher(channel).lookingAt()) {
					channel = channel.replaceFirst("in\\*", "");

					PostInstallationPixelTask pxTask = new PostInstallationPixelTask(deviceId, countryISO, networkOperator, channel,
							PostInstallationPixelTask.INFO_EXTRA_INSTALLATION);

					pxTask.execute();

				}else if(m.lookingAt()) {
					channel = channel.replaceFirst("ac\\*", "");
					mPreferencesManager.setCpaReferrer(channel);
				}else {
					// Fallback when neither marker is present; the values may be empty strings if
					// the referrer had no colon.
					mPreferencesManager.setCpaReferrer(cpaReferrer);
					mPreferencesManager.setPublisherId(publisherId);
				}

				// record that the first referrer has been handled
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("firstTime", true);
				editor.apply();

			}

			// Starts as cpaReferrer and is replaced by the decoded raw referrer unless decoding
			// throws.
			String decodedRef = cpaReferrer;
			try {
				decodedRef = URLDecoder.decode(referrer,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			Log.d(LOG_TAG, "decoded: " + decodedRef );
		}

	}
}
