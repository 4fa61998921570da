/*
 * Shared activity base that binds to RequestHandlingService in onStart and unbinds in onDestroy,
 * registers receivers for connectivity changes and a "syncFinished" broadcast in onResume, and
 * turns runtime-permission outcomes into calls to handlePermissionResult. Subclasses implement
 * three hooks: onServiceBound is called from the service connection, handlePermissionResult from
 * the permission paths, and onNetworkStateChanged from the network receiver. The bot greeting may
 * be requested before the service connects; startBotProcedure then only sets a pending flag, which
 * onServiceConnected consumes. ChatBotManager state limits a finished sync to starting the
 * greeting only while no bot exists and no horoscope process has begun.
 */
package at.teltetia.android.ui.base;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import at.teltetia.android.R;
import at.teltetia.android.application.ChatBotManager;
import at.teltetia.android.application.PreferencesManager;
import at.teltetia.android.data.Contact;
import at.teltetia.android.data.Conversation;
import at.teltetia.android.data.Group;
import at.teltetia.android.data.PhoneNumber;
import at.teltetia.android.event.SocketEvent;
import at.teltetia.android.registration.ui.activity.RegistrationActivity;
import at.teltetia.android.server.JsonRequestManager;
import at.teltetia.android.service.RequestHandlingService;
import at.teltetia.android.ui.activity.ChatActivity;
import at.teltetia.android.ui.activity.StoreActivity;
import at.teltetia.android.ui.dialog.AllowPermissionDialog;
import at.teltetia.android.util.AstroChatUtils;
import at.teltetia.android.util.AstroTextUtils;
import at.teltetia.android.util.CallUtils;
import at.teltetia.android.util.PermissionCheckTool;
import at.teltetia.android.util.exception.AstroChatPermissionExceptionGroup;
import at.teltetia.android.util.exception.NotEnoughCreditsException;
import at.teltetia.android.view.CustomTypefaceSpan;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseActivity extends MessageHistoryBaseActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback, AllowPermissionDialog.AllowPermissionListener {

    private static final String TAG = "BaseActivity";

    /**
     * Passed as the authorization argument of handlePermissionResult next to RESULT_OK and
     * RESULT_CANCELED. Its value of 10 differs from both, so a subclass can tell a phone-state
     * permission that was recorded as denied apart from an ordinary cancel.
     */
    public static final int RESULT_SETTINGS = 10;

    public static final String START_BOT_PRECEDURE = "at.teltetia.android.ui.base.BaseActivity.START_BOT_PRECEDURE";

    /**
     * Request codes go to ActivityCompat.requestPermissions and return unchanged in
     * onRequestPermissionsResult and handlePermissionResult, so each one must stay distinct for a
     * subclass to tell the requests apart.
     */
    public static final int PHONE_STATE_PERMISSION_REQUEST_CODE = 15;

    public static final int RECORD_AUDIO_PERMISSION_REQUEST_CODE = 25;

    public static final int SMS_PERMISSION_REQUEST_CODE = 35;

    public static final int LOCATION_PERMISSION_REQUEST_CODE = 55;

    public static final int CAMERA_STORAGE_PERMISSION_REQUEST_CODE = 45;

    public static final int STORAGE_PERMISSION_REQUEST_CODE = 65;

    public static final int CONTACTS_PERMISSION_REQUEST_CODE = 75;

    /**
     * Null until the first onServiceConnected; startBotProcedure relies on that null check.
     * Disconnection clears only serviceBound, so this reference can outlive the connection.
     */
    protected RequestHandlingService requestHandlingService;

    protected boolean serviceBound = false;

    /**
     * Guards unbindService in onDestroy, since unbinding a connection that was never bound throws
     * IllegalArgumentException.
     */
    private boolean serviceBindRequested = false;

    /**
     * Set when startBotProcedure runs before the service reference exists; onServiceConnected
     * clears it and runs the procedure once.
     */
    private boolean botProcedurePending = false;

    protected JsonRequestManager jsonRequestManager;

    private PreferencesManager mPreferencesManager;

    private ChatBotManager mChatBotManager;

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, RequestHandlingService.class);
        // serviceBound turns true only in onServiceConnected; onDestroy unbinds whenever a bind
        // was requested.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        serviceBindRequested = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The singletons are fetched once here and used by the call, permission and bot paths
        // below.
        jsonRequestManager = JsonRequestManager.getInstance(this);
        mPreferencesManager = at.teltetia.android.application.PreferencesManager.getInstance(this);
        mChatBotManager = ChatBotManager.getInstance();
        boolean isUnreadMessages = at.teltetia.android.application.PreferencesManager.getInstance(this).haveUnreadMessagesInNotification();

        // The clear-badge broadcast is sent only when preferences report unread messages in the
        // notification.
        if (isUnreadMessages) {
            sendBroadcast(new Intent("at.teltetia.android.service.clearBadge"));
        }

        // setStatusBarColor exists only from API 21, and the color takes effect only with
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }

        ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(this).build();
        // Runs on every activity creation; Universal Image Loader ignores init once it is already
        // initialized, so the first configuration stays in use.
        ImageLoader.getInstance().init(imageLoaderConfiguration);

    }

    protected ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast only works because the service returns its in-process LocalBinder; a binder
            // from another process would throw ClassCastException here.
            RequestHandlingService.LocalBinder localBinder = (RequestHandlingService.LocalBinder) iBinder;
            requestHandlingService = localBinder.getService();
            serviceBound = true;
            // The service and flag are set first because startBotProcedure returns early while
            // requestHandlingService is null. The pending bot request is then sent before the
            // subclass hook runs.
            if (botProcedurePending) {
                botProcedurePending = false;
                startBotProcedure();
            }
            onServiceBound();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is reset; requestHandlingService keeps the last reference.
            serviceBound = false;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only delegates, so each subclass handles its own results, including RESULT_SETTINGS
        // flows.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // CONNECTIVITY_ACTION is a sticky broadcast, so networkReceiver fires right after
        // registration with the current state, and subclasses get onNetworkStateChanged on every
        // resume.
        registerReceiver(this.networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(this.syncFinishedReceiver, new IntentFilter("syncFinished"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the catch keeps onPause from crashing in that case.
        if (this.networkReceiver != null) {
            try {
                this.unregisterReceiver(this.networkReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds at most once per requested bind and resets both flags.
        if (serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBindRequested = false;
            serviceBound = false;
        }

        // Each receiver is unregistered in its own try block, so a failure on one still lets the
        // other be attempted.
        try {
            if (syncFinishedReceiver != null) {
                unregisterReceiver(syncFinishedReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // networkReceiver was normally already unregistered in onPause, so this call usually
        // throws and is caught.
        try {
            if (networkReceiver != null) {
                unregisterReceiver(networkReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Java assert is not enabled by default on Android, so a missing support action bar surfaces
     * as a NullPointerException on the next lines; callers need an action bar.
     */
    protected void setupHomeButton() {
        assert getSupportActionBar() != null;
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Shows only the up arrow; the home button and logo stay disabled and hidden.
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
    }

    protected void setActionBarTitle(String title) {
        assert getSupportActionBar() != null;
        getSupportActionBar().setTitle(createStyledTitle(title));
    }

    protected SpannableString createStyledTitle(String title) {
        Typeface customTypeFace  = AstroTextUtils.getBasicFont(this);
        SpannableString spannableString = new SpannableString(title);
        // The span covers the whole text, for example 0 to 5 for "Chats", so every character gets
        // the basic font.
        spannableString.setSpan(new CustomTypefaceSpan("Montserrat-Regular", customTypeFace),
                0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Makes the overflow menu show its item icons
        if (featureId == Window.FEATURE_ACTION_BAR && menu != null &&
                menu.getClass().getSimpleName().equals("MenuBuilder")) {
            try {
                // MenuBuilder's method is not public, so it is found by reflection and made
                // accessible. A missing method only logs, leaving icons hidden; any other failure
                // is rethrown and crashes the activity.
                Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
                m.setAccessible(true);
                m.invoke(menu, true);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
        return super.onMenuOpened(featureId, menu);
    }

    protected void startCall(Contact contact) {
        // An ongoing native call blocks app calls entirely; only a toast is shown.
        if (mPreferencesManager.isOnGoingNativeCall()) {
            Toast.makeText(this, getResources().getString(R.string.notifiation_ongoing_native_call),
                    Toast.LENGTH_LONG).show();
        } else {
            if (!mPreferencesManager.isUserRegistered()) {
                Intent intent = new Intent(this, RegistrationActivity.class);
                startActivity(intent);
                return;
            }
            // Going to registration ends this method; the call activity is started only for a
            // registered user.
            PhoneNumber phoneNumber = AstroChatUtils.getCountryCodeAndTypeFromPhoneNumber(this, contact.msisdn);
            try {
                CallUtils.startCallActivity(this, contact, phoneNumber);
            } catch (NotEnoughCreditsException e) {
                e.printStackTrace();
            }
        }
    }

    protected void openChatWithContact(Contact contact, Conversation conversation) {
        Intent intent = new Intent(this, ChatActivity.class);
        // The Contact and Conversation objects travel as extras, so the receiving activity must
        // read them under exactly these keys.
        intent.putExtra("contactMsisdn", contact);
        intent.putExtra("conversationId", conversation);
        startActivity(intent);
    }

    protected void openGroupChat (Group group, Conversation conversation) {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("groupContacts", group);
        intent.putExtra("conversationId", conversation);
        startActivity(intent);
    }

    /**
     * Callable at any time: without a service reference it only defers through
     * botProcedurePending.
     */
    public void startBotProcedure() {
        if (requestHandlingService == null) {
            botProcedurePending = true;
            return;
        }
        // The started flag is set before the "Hi!" request, so later syncFinished broadcasts see
        // it and skip starting the procedure again.
        mChatBotManager.setHoroscopeProcessStarted(true);
        requestHandlingService.createGetBotRequest("Hi!");
    }

    protected void openStoreIfServicesAvailable() {
        try {
            int GooglePlayStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            // Only SERVICE_MISSING blocks the store; any other status, success or not, opens
            // StoreActivity.
            if (GooglePlayStatus == ConnectionResult.SERVICE_MISSING) {
                Toast.makeText(this, R.string.google_services_missing_message, Toast.LENGTH_LONG).show();
            } else {
                startActivity(new Intent(this, StoreActivity.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true and calls handlePermissionResult(requestCode, RESULT_OK) at once when every
     * permission is held. Otherwise it requests only the missing ones from the exception and
     * returns false; the outcome then arrives later in onRequestPermissionsResult.
     */
    protected boolean checkOrRequestPermissions(String[] permissions, int requestCode) {
        boolean isPermitted = true;

        try {
            PermissionCheckTool.checkRequiredPermissions(this, permissions);
            handlePermissionResult(requestCode, RESULT_OK);
        } catch (AstroChatPermissionExceptionGroup e) {
            isPermitted = false;
            ActivityCompat.requestPermissions(this, e.getMissingPermissions(), requestCode);
        }
        return isPermitted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Every grant result must be granted; an empty result array, as after an interrupted
        // request, falls into the denial branch.
        if (grantResults.length > 0 && allGranted(grantResults)) {
            // Stores the device id after any fully granted request, whichever permissions it
            // covered.
            at.teltetia.android.application.PreferencesManager.getInstance(this).setUserDeviceId(
                    AstroChatUtils.getDeviceId(this));
            handlePermissionResult(requestCode, RESULT_OK);
        } else {
            // Every listed permission in the request, granted or not, records a denial and
            // cancels. For example, CAMERA granted and WRITE_EXTERNAL_STORAGE denied gives two
            // RESULT_CANCELED calls with the same request code.
            for (String permission : permissions) {
                if (permission.equals(Manifest.permission.READ_PHONE_STATE) ||
                        permission.equals(Manifest.permission.RECORD_AUDIO) ||
                        permission.equals(Manifest.permission.READ_SMS) ||
                        permission.equals(Manifest.permission.RECEIVE_SMS) ||
                        permission.equals(Manifest.permission.READ_CONTACTS) ||
                        permission.equals(Manifest.permission.WRITE_CONTACTS) ||
                        permission.equals(Manifest.permission.MANAGE_DOCUMENTS) ||
                        permission.equals(Manifest.permission.CAMERA) ||
                        permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE) ||
                        permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Each denial is stored as a new single-entry map;
                    // onPermissionDialogAllowedPressed later looks up READ_PHONE_STATE in the
                    // stored list.
                    HashMap<String, Integer> tempPermissionList = new HashMap<>();
                    tempPermissionList.put(permission, PackageManager.PERMISSION_DENIED);
                    PreferencesManager.getInstance(this).setPermissionsArrayList(tempPermissionList);
                    handlePermissionResult(requestCode, RESULT_CANCELED);
                } else {
                    // Permissions outside the list, such as location, cancel only when they are
                    // still not granted.
                    if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                        handlePermissionResult(requestCode, RESULT_CANCELED);
                    }
                }
            }
        }
    }

    /**
     * Returns true for an empty array, which is why the caller also checks the length.
     */
    private static boolean allGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onPermissionDialogAllowedPressed(String[] permissions) {
        for (String permission : permissions) {
            switch (permission) {
                case Manifest.permission.READ_PHONE_STATE:
                    HashMap<String, Integer> tempList = PreferencesManager.getInstance(this).getPermissionList();
                    // containsKey is checked first because get on a missing key returns null, and
                    // comparing null with an int would throw NullPointerException on unboxing.
                    if (tempList.containsKey(Manifest.permission.READ_PHONE_STATE)
                            && tempList.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
                        // A phone-state permission already recorded as denied maps to
                        // RESULT_SETTINGS; every other case maps to RESULT_CANCELED.
                        handlePermissionResult(PHONE_STATE_PERMISSION_REQUEST_CODE, RESULT_SETTINGS);
                    } else {
                        handlePermissionResult(PHONE_STATE_PERMISSION_REQUEST_CODE, RESULT_CANCELED);
                    }
                    break;
                default:
                    ContextCompat.checkSelfPermission(this, permission);
                    break;
            }
        }
    }

    @Override
    public void onPermissionDialogDeniedPressed() {
        // Declining the permission dialog closes this activity.
        finish();
    }

    /**
     * Called after each onServiceConnected, once requestHandlingService is set and any pending bot
     * request has been sent.
     */
    protected abstract void onServiceBound();

    /**
     * authorization is RESULT_OK, RESULT_CANCELED or RESULT_SETTINGS; it may be called several
     * times for one request code.
     */
    protected abstract void handlePermissionResult(int requestCode, int authorization);

    protected abstract void onNetworkStateChanged(boolean hasInternetConnection);


    // =============================================================================================
    // BroadCast Receivers
    // =============================================================================================

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Connectivity is checked directly instead of read from the intent extras. The
            // subclass is told first, then a SocketEvent with an empty payload is posted to the
            // default EventBus.
            boolean hasInternetConnection = AstroChatUtils.hasInternetConnection(BaseActivity.this);
            onNetworkStateChanged(hasInternetConnection);
            String message = hasInternetConnection ? "USER_CONNECTED" : "USER_DISCONNECTED";
            SocketEvent socketEvent = new SocketEvent(message, "");
            EventBus.getDefault().post(socketEvent);
        }
    };

    private BroadcastReceiver syncFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Starts the bot only when ChatBotManager reports no generated bot and no started
            // horoscope process; startBotProcedure sets the latter flag, so repeated broadcasts
            // send no second request.
            if (!mChatBotManager.hasBotGenerated() && !mChatBotManager.hasHoroscopeProcessStarted()) {
                Log.d(TAG, "sync finished receiver");
                startBotProcedure();
            }
        }
    };

}
