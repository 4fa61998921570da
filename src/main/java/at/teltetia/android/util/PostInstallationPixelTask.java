/*
 * Sends one tracking request over HTTP POST in the background, choosing its URL by the extra
 * string given to the constructor. doInBackground hands off to sendPixel, which builds the URL
 * from the stored device, country, carrier and referrer values, executes it once and only logs
 * failures. The installation URL runs its fields through enc, while the referrer is appended as
 * given.
 */
package at.teltetia.android.util;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import at.teltetia.android.server.RequestUtils;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressLint("NewApi")
public class PostInstallationPixelTask extends AsyncTask<Void, Void, Void> {
	private static String TAG = "PostInstallationPixel";
	/**
	 * Selects the installation tracking pixel (pid, tid = deviceId*countryId, carid, sid = referrer).
	 */
	public static final String INFO_EXTRA_INSTALLATION = "InfoExtraInstallation";
	/**
	 * Selects the registration tracking pixel (pid 323, sid = referrer).
	 */
	public static final String INFO_EXTRA_REGISTRATION = "InfoExtraRegistration";
	private String pid = "152";
	private String deviceId;
	private String countryId;
	private String carrierId;
	private String referrer;
	/**
	 * Compared by value in the switch of sendPixel; a null here makes that switch throw
	 * NullPointerException.
	 */
	private String extra = "";

	@Override
	protected Void doInBackground(Void... params) {
		return sendPixel( params );
	}

	public PostInstallationPixelTask(String deviceId, String countryId, String carrierId,
			String referrer, String extra) {
		this.deviceId = deviceId;
		this.countryId = countryId;
		this.carrierId = carrierId;
		this.referrer = referrer;
		this.extra = extra;
	}

	protected Void sendPixel(Void... params) {
		// Lifts the StrictMode thread policy for the current thread with permitAll, but only on
		// API levels above 9; lower levels skip the call.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy( policy );
		}
		HttpClient client = new DefaultHttpClient();
		HttpPost request = new HttpPost();
		switch (extra) {
			case INFO_EXTRA_INSTALLATION:
				// Values are URL-encoded into the query; the referrer comes already encoded from
				// CampaignReceiver. For example, deviceId "abc" and countryId "43" give tid=abc*43.
				request = new HttpPost(
						RequestUtils.host("http://tracking.lp.badabee.com") + "/pixel.aspx?pid=" + this.pid + "&tid=" +
						enc( this.deviceId ) + "*" + enc( this.countryId ) + "&carid=" + enc( this.carrierId ) +
								"&sid=" + this.referrer);
				break;
			case INFO_EXTRA_REGISTRATION:
				request = new HttpPost(
						RequestUtils.host("http://conversions.minimob.com") + "/pixel.aspx?pid=323&sid=" + this.referrer);
				break;
		}
		// Protocol and I/O errors are logged and swallowed, and the finally block shuts the
		// connection manager down on success and failure alike, so each run releases its
		// connections.
		try {
			client.execute( request );
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Log.w( TAG, e.toString() );
		} catch (IOException e) {
			e.printStackTrace();
			Log.w( TAG, e.toString() );
		} finally {
			client.getConnectionManager().shutdown();
		}

		return null;
	}

	/**
	 * String.valueOf turns null into the text "null", so a missing id is sent as that word; if
	 * UTF-8 were unavailable the raw value is returned unencoded.
	 */
	private static String enc(String value) {
		try {
			return URLEncoder.encode( String.valueOf( value ), "UTF-8" );
		} catch (UnsupportedEncodingException e) {
			return String.valueOf( value );
		}
	}

}
