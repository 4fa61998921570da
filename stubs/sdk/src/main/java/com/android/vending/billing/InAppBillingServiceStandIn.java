// Stand-in for Google Play in-app billing v3 (not served by any registry here): only the members the app calls.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A billing service where no payment can be made: it answers unpaid. Only test code may make it
 * paid, by setting {@link #paidForTests}.
 */
public class InAppBillingServiceStandIn extends Service {

    static final int RESPONSE_OK = 0;
    static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    static final int RESPONSE_ITEM_ALREADY_OWNED = 7;
    static final int RESPONSE_ITEM_NOT_OWNED = 8;

    /** For tests alone: when set, purchases go through and are signed by it. Main code never sets it. */
    public static volatile PaidPurchases paidForTests = null;

    /** Test-side payment: signs purchase data and holds what was bought until it is consumed. */
    public abstract static class PaidPurchases {

        /** Owned purchases by purchase token: {sku, type, purchase data, signature}. */
        final Map<String, String[]> owned = new LinkedHashMap<>();

        public abstract String sign(String purchaseData);
    }

    private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub() {

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 ? RESPONSE_OK : RESPONSE_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            // No product is known here, so no details are given.
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESPONSE_OK);
            result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            PaidPurchases paid = paidForTests;
            if (paid == null) {
                result.putInt("RESPONSE_CODE", RESPONSE_BILLING_UNAVAILABLE);
                return result;
            }
            synchronized (paid) {
                for (String[] purchase : paid.owned.values()) {
                    if (purchase[0].equals(sku)) {
                        result.putInt("RESPONSE_CODE", RESPONSE_ITEM_ALREADY_OWNED);
                        return result;
                    }
                }
            }
            Intent buy = new Intent(InAppBillingServiceStandIn.this, PurchaseActivityStandIn.class)
                    .putExtra(PurchaseActivityStandIn.EXTRA_PACKAGE, packageName)
                    .putExtra(PurchaseActivityStandIn.EXTRA_SKU, sku)
                    .putExtra(PurchaseActivityStandIn.EXTRA_TYPE, type)
                    .putExtra(PurchaseActivityStandIn.EXTRA_PAYLOAD, developerPayload);
            result.putInt("RESPONSE_CODE", RESPONSE_OK);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingServiceStandIn.this, 0, buy,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            PaidPurchases paid = paidForTests;
            if (paid != null) {
                synchronized (paid) {
                    for (String[] purchase : paid.owned.values()) {
                        if (purchase[1].equals(type)) {
                            skus.add(purchase[0]);
                            data.add(purchase[2]);
                            signatures.add(purchase[3]);
                        }
                    }
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESPONSE_OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            PaidPurchases paid = paidForTests;
            if (paid == null) {
                return RESPONSE_ITEM_NOT_OWNED;
            }
            synchronized (paid) {
                return paid.owned.remove(purchaseToken) != null ? RESPONSE_OK : RESPONSE_ITEM_NOT_OWNED;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
