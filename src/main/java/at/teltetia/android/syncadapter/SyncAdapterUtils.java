package at.teltetia.android.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import at.teltetia.android.application.PreferencesManager;

import java.util.concurrent.TimeUnit;

/**
 * Sets up the sync account for contacts and requests manual syncs on it.
 */
public class SyncAdapterUtils {
    /**
     * addPeriodicSync takes seconds, so this is 3600.
     */
    private static final long SYNC_FREQUENCY = TimeUnit.HOURS.toSeconds(1);  // 1 hour (in seconds)

    // Create Sync Adapter
    public static void createSyncAccount(Context context) {
        // Create account, if it's needed
        PreferencesManager manager = PreferencesManager.getInstance(context);
        boolean newAccount = false;
        boolean setupComplete = manager.getSyncSetupComleted();

        // Create account type and default account
        Account account = AuthenticationService.getAccount("AstroChat", "at.teltetia.android.contacts");

        // Get account manager
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

        // Add new account explicitly (no password needed)
        if (accountManager.addAccountExplicitly(account, null, null)) {
            // addAccountExplicitly returns false when the account already exists. Syncable,
            // automatic and periodic settings are therefore applied only when the account is first
            // created.
            newAccount = true;
            // Inform system account is syncable
            try {
                ContentResolver.setIsSyncable(account, "com.android.contacts", 1);
                ContentResolver.setSyncAutomatically(account, "com.android.contacts", true);
                Bundle params = new Bundle();
                params.putBoolean("syncIdentifier:" + "AstroChat", true);
                // Periodic runs still pass through SyncAdapter's 60-second throttle and Wi-Fi
                // check.
                ContentResolver.addPeriodicSync(
                        account,
                        "com.android.contacts",
                        params,
                        SYNC_FREQUENCY);
            } catch (Exception e) {
                Log.d("SyncUtils", "Sync creation failed");
                e.printStackTrace();
            }
        }

        // if account is being created or setup is not completed, set contacts sync setup to completed
        if (newAccount || !setupComplete) {
            manager.setSyncSetupCompleted(true);
        }
    }

    // Triggered Manual Synchronization
    public static void triggeredRefresh() {
        try {
            Account account = AuthenticationService.getAccount("AstroChat", "at.teltetia.android.contacts");
            Bundle bundle = new Bundle();
            // Manual and expedited flags ask the system to run this sync now rather than wait for
            // the periodic schedule.
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

            ContentResolver.requestSync(account, "com.android.contacts", bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
