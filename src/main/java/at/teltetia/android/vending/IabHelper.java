/*
 * Wraps the in-app billing v3 service for one app. startSetup binds to the Play store's billing
 * service and marks the helper set up once it reports support; only then may queryInventoryAsync,
 * launchPurchaseFlow and consumeAsync run, each throwing IllegalStateException otherwise.
 * Inventory queries and consumption run on new threads and post their results, like setup results,
 * through a main-looper Handler. A purchase starts in launchPurchaseFlow, which remembers the
 * request code and listener, and completes when the activity forwards its result to
 * handleActivityResult. Purchase data is parsed into Purchase objects and checked by
 * verifyPurchase against the constructor's base64 key, and dispose unbinds and sets mDisposed,
 * which drops posted callbacks still queued.
 */
package at.teltetia.android.vending;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to the Google Play in-app billing service (API version 3): setup, inventory query,
 * purchase flow and consumption. Every purchase signature is checked against the app's public key.
 * Listener callbacks are delivered on the main thread.
 */
public class IabHelper {
	// Billing response codes sent by Google Play
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Also produced by this helper itself in startSetup when no billing service resolves or
	 * binding fails.
	 */
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// The helper's own error codes
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;
	/**
	 * All helper codes are negative, so getResponseDesc can tell them from Play codes, which it
	 * looks up by non-negative index.
	 */
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;

	/**
	 * Passed on every service call; setup fails unless isBillingSupported accepts this version.
	 */
	static final int API_VERSION = 3;
	/**
	 * The only item type this helper passes to the service and stamps on each Purchase it builds.
	 */
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	/**
	 * Present in a getPurchases reply when more owned items remain; queryPurchases keeps asking
	 * until it comes back empty or null.
	 */
	static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	/**
	 * The intent is limited to the package below with setPackage, so only a billing service from
	 * that package is bound.
	 */
	static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	static final String BIND_PACKAGE = "com.android.vending";

	/**
	 * Gates only debug messages; logError always writes.
	 */
	boolean mDebugLog = false;
	String mDebugTag = "IabHelper";
	/**
	 * Set only when isBillingSupported returns OK in onServiceConnected and cleared by dispose;
	 * checkSetupDone needs it together with a non-null mService.
	 */
	boolean mSetupDone = false;
	/**
	 * Never reset once true; a late service connection and posted callbacks are then ignored.
	 */
	boolean mDisposed = false;

	Context mContext;
	String mSignatureBase64;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Every asynchronous result is posted through this main-looper handler, so listeners run on
	 * the UI thread whichever thread produced the result.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());

	// The purchase flow waiting for its activity result
	int mRequestCode;
	/**
	 * Set just before the purchase screen starts and cleared when handleActivityResult takes it or
	 * the launch fails; while null, handleActivityResult ignores every result. Only one flow can
	 * be pending, as a second launch overwrites it.
	 */
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context, so the binding is not tied to the caller's activity.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Binds to the billing service and checks that in-app billing v3 is supported. The listener
	 * receives BILLING_UNAVAILABLE when no billing service can be bound.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// A second call on a set-up helper throws; a failed setup leaves the flag false.
		if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");
		logDebug("Starting in-app billing setup.");
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				// Only the binder is dropped and mSetupDone stays true; a reconnect runs
				// onServiceConnected again, which rechecks support and calls the setup listener
				// once more.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// A connection arriving after dispose is ignored: no service is stored and no
				// listener is called.
				if (mDisposed) return;
				logDebug("Billing service connected.");
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					deliver(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
					return;
				}
				// Any code other than OK reaches the listener unchanged, so getResponseDesc can
				// name it.
				if (response != BILLING_RESPONSE_RESULT_OK) {
					deliver(listener, new IabResult(response, "Error checking for billing v3 support."));
					return;
				}
				// Set before delivery so the listener, which runs later on the main thread, can
				// already query or buy.
				mSetupDone = true;
				deliver(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		};

		Intent serviceIntent = new Intent(BIND_ACTION);
		serviceIntent.setPackage(BIND_PACKAGE);
		boolean bound = false;
		// Binding is tried only when some service answers the intent; otherwise bound stays false
		// and the unavailable result is sent.
		if (!mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
			try {
				bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
			} catch (SecurityException e) {
				logError("Binding to billing service refused: " + e);
			}
		}
		if (!bound) {
			// Cleared so dispose does not unbind a connection that never bound.
			mServiceConn = null;
			deliver(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/** Unbinds from the billing service. The helper cannot be used afterwards. */
	public void dispose() {
		logDebug("Disposing.");
		mSetupDone = false;
		if (mServiceConn != null && mContext != null) mContext.unbindService(mServiceConn);
		mDisposed = true;
		mServiceConn = null;
		mService = null;
		// Dropping the pending listener makes handleActivityResult return false for a result
		// arriving after dispose.
		mPurchaseListener = null;
	}

	/** Queries the owned in-app purchases on a background thread. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// Throws on the caller's thread, before any thread starts, when setup has not completed.
		checkSetupDone("queryInventory");
		new Thread(new Runnable() {
			public void run() {
				// Handed to the listener even on failure, holding whatever purchases were added
				// before the error.
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					result = queryPurchases(inv);
				} catch (RemoteException e) {
					// Service and parse failures become result codes, so the listener is always
					// called unless the helper is disposed.
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				final IabResult r = result;
				mHandler.post(new Runnable() {
					public void run() {
						// Checked on the main thread at delivery time, so disposing while the
						// query runs suppresses the callback.
						if (!mDisposed && listener != null) listener.onQueryInventoryFinished(r, inv);
					}
				});
			}
		}).start();
	}

	/**
	 * Pages through getPurchases and adds every purchase whose signature verifies to inv. A purchase
	 * that fails verification is left out and the result is IABHELPER_VERIFICATION_FAILED.
	 */
	IabResult queryPurchases(Inventory inv) throws RemoteException, JSONException {
		boolean verificationFailed = false;
		String continueToken = null;
		// One loop per page; example: a first reply carrying token X and a second with none makes
		// two getPurchases calls, the first with null, the second with X.
		do {
			logDebug("Calling getPurchases with continuation token: " + continueToken);
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = getResponseCodeFromBundle(owned);
			// A non-OK page ends the query at once; purchases from earlier pages stay in inv.
			if (response != BILLING_RESPONSE_RESULT_OK) return new IabResult(response, "Error refreshing inventory (querying owned items).");
			// The item list must be present, though only the data and signature lists are read.
			if (!owned.containsKey(RESPONSE_INAPP_ITEM_LIST) || !owned.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
					|| !owned.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
				return new IabResult(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
			}
			ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			for (int i = 0; i < dataList.size(); i++) {
				String data = dataList.get(i);
				// A signature list shorter than the data list yields null, which verifyPurchase
				// rejects, so that purchase counts as failed instead of raising an index error.
				String signature = i < signatureList.size() ? signatureList.get(i) : null;
				if (verifyPurchase(data, signature)) {
					// A JSONException from parsing ends the whole query and becomes BAD_RESPONSE
					// in queryInventoryAsync; a SKU seen twice keeps the later purchase in the
					// inventory map.
					inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, data, signature));
				} else {
					logError("Purchase signature verification FAILED: " + data);
					// The loop goes on, so the remaining purchases are still checked and added.
					verificationFailed = true;
				}
			}
			continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
		} while (!TextUtils.isEmpty(continueToken));
		// Reported only after every page is read, so the listener still gets all verified
		// purchases in inv.
		if (verificationFailed) return new IabResult(IABHELPER_VERIFICATION_FAILED, "Error refreshing inventory (verifying purchases).");
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/**
	 * Starts the Google Play purchase screen for the SKU. The result arrives in the activity's
	 * onActivityResult, which must pass it on to {@link #handleActivityResult}.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		checkSetupDone("launchPurchaseFlow");
		try {
			logDebug("Constructing buy intent for " + sku);
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCodeFromBundle(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				logError("Unable to buy item, error response: " + getResponseDesc(response));
				// Errors here reach the listener directly on the calling thread, not through
				// mHandler.
				if (listener != null) listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			if (pendingIntent == null) {
				if (listener != null) listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "No buy intent in response."), null);
				return;
			}
			// Stored before the screen starts so handleActivityResult can match the result; a
			// later launch replaces both.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			// Cleared so a later result with the same request code is not delivered to a listener
			// that already got this failure.
			mPurchaseListener = null;
			if (listener != null) listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			mPurchaseListener = null;
			if (listener != null) listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Handles the result of the purchase screen. Returns false if the request code is not the one
	 * given to launchPurchaseFlow, true otherwise (the listener is then called).
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for another request code, or with no flow pending, are left to the caller by
		// returning false.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Taken before any outcome is reported, so each flow ends with exactly one callback.
		mPurchaseListener = null;

		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		// A missing RESPONSE_CODE extra counts as OK, as getResponseCodeFromBundle does.
		int responseCode = getResponseCodeFromIntent(data);
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

		// Both the activity result and the billing code must be OK before the purchase data is
		// used.
		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
			logDebug("Successful resultcode from purchase activity.");
			if (purchaseData == null || dataSignature == null) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature"), null);
				return true;
			}
			Purchase purchase;
			try {
				// Parsed before verification so the SKU can be named in the failure message; a
				// parse error is reported ahead of a bad signature.
				purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
				return true;
			}
			// A purchase with a bad signature is not handed over; the listener gets null with
			// VERIFICATION_FAILED.
			if (!verifyPurchase(purchaseData, dataSignature)) {
				logError("Purchase signature verification FAILED for sku " + purchase.getSku());
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), null);
				return true;
			}
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			logError("Purchase failed. Result code: " + resultCode + ". Response: " + getResponseDesc(responseCode));
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		}
		return true;
	}

	/** Consumes the purchase on a background thread, so that its SKU can be bought again. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		// Checked on the caller's thread; a purchase without a token is reported through the
		// listener instead of throwing.
		checkSetupDone("consume");
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				String token = purchase.getToken();
				// A purchase whose JSON had neither token key ends here with -1007 without calling
				// the service.
				if (TextUtils.isEmpty(token)) {
					result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
				} else {
					try {
						logDebug("Consuming sku: " + purchase.getSku() + ", token: " + token);
						// A non-OK code, e.g. 8 for an item not owned, is passed on unchanged.
						int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
						result = response == BILLING_RESPONSE_RESULT_OK
								? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
								: new IabResult(response, "Error consuming sku " + purchase.getSku());
					} catch (RemoteException e) {
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
					}
				}
				final IabResult r = result;
				mHandler.post(new Runnable() {
					public void run() {
						// As in queryInventoryAsync, disposal is checked at delivery time on the
						// main thread.
						if (!mDisposed && listener != null) listener.onConsumeFinished(purchase, r);
					}
				});
			}
		}).start();
	}

	/**
	 * Checks the signature of the purchase data against the app's public key (SHA1withRSA). An empty
	 * signature, a bad key or a mismatch all fail.
	 */
	boolean verifyPurchase(String signedData, String signature) {
		// Any of these empty fails before any key work, so a helper built without a key verifies
		// nothing.
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(mSignatureBase64)) return false;
		try {
			// The key is decoded and rebuilt on each call; a malformed key throws and is caught
			// below as a failure.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// Verification covers the exact UTF-8 bytes of the JSON as received, not of a
			// re-serialised object.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			logError("Signature verification error: " + e);
			return false;
		}
	}

	/** Returns a description of a Google Play response code or of one of the helper's own codes. */
	public static String getResponseDesc(int code) {
		// Entry i of the split array describes Play code i; example: code 7 gives "7:Item Already
		// Owned".
		String[] playDesc = ("0:OK/1:User Canceled/2:Service Unavailable/3:Billing Unavailable/4:Item unavailable/"
				+ "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
		// Larger non-negative codes fall to the default case, e.g. 9 gives "9:Unknown response
		// code".
		if (code >= 0 && code < playDesc.length) return playDesc[code];
		switch (code) {
			case IABHELPER_REMOTE_EXCEPTION: return code + ":Remote exception during initialization";
			case IABHELPER_BAD_RESPONSE: return code + ":Bad response received";
			case IABHELPER_VERIFICATION_FAILED: return code + ":Purchase signature verification failed";
			case IABHELPER_SEND_INTENT_FAILED: return code + ":Send intent failed";
			case IABHELPER_USER_CANCELLED: return code + ":User cancelled";
			case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return code + ":Unknown purchase response";
			case IABHELPER_MISSING_TOKEN: return code + ":Missing token";
			case IABHELPER_UNKNOWN_ERROR: return code + ":Unknown error";
			default: return code + ":Unknown response code";
		}
	}

	int getResponseCodeFromBundle(Bundle b) {
		// A null bundle, as from an intent without extras, has no code.
		Object o = b == null ? null : b.get(RESPONSE_CODE);
		if (o == null) return BILLING_RESPONSE_RESULT_OK; // a missing code means OK
		// Any Number type is accepted and narrowed to int.
		if (o instanceof Number) return ((Number) o).intValue();
		logError("Unexpected type for bundle response code: " + o.getClass().getName());
		// A non-numeric code becomes BAD_RESPONSE, which callers treat as a failure.
		return IABHELPER_BAD_RESPONSE;
	}

	int getResponseCodeFromIntent(Intent i) {
		// When getExtras is null the bundle method returns OK.
		return getResponseCodeFromBundle(i.getExtras());
	}

	void checkSetupDone(String operation) {
		// mService is checked too, since onServiceDisconnected nulls it while mSetupDone stays
		// true.
		if (!mSetupDone || mService == null) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
	}

	void deliver(final OnIabSetupFinishedListener listener, final IabResult result) {
		// A null setup listener is allowed; setup still proceeds and only the notification is
		// skipped.
		if (listener == null) return;
		mHandler.post(new Runnable() {
			public void run() {
				// Disposing between posting and running drops the setup result.
				if (!mDisposed) listener.onIabSetupFinished(result);
			}
		});
	}

	void logDebug(String msg) {
		if (mDebugLog) Log.d(mDebugTag, msg);
	}

	void logError(String msg) {
		Log.e(mDebugTag, "In-app billing error: " + msg);
	}
}
