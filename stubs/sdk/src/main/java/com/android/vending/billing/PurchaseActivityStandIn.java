// Stand-in for Google Play in-app billing v3 (not served by any registry here): only the members the app calls.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * The purchase screen behind the stand-in's BUY_INTENT. It is only reached while a test has made
 * the billing stand-in paid; it records the purchase as owned and returns it at once.
 */
public class PurchaseActivityStandIn extends Activity {

    static final String EXTRA_PACKAGE = "packageName";
    static final String EXTRA_SKU = "sku";
    static final String EXTRA_TYPE = "type";
    static final String EXTRA_PAYLOAD = "developerPayload";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InAppBillingServiceStandIn.PaidPurchases paid = InAppBillingServiceStandIn.paidForTests;
        Intent in = getIntent();
        if (paid == null) {
            setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE",
                    InAppBillingServiceStandIn.RESPONSE_BILLING_UNAVAILABLE));
            finish();
            return;
        }
        String token = UUID.randomUUID().toString();
        String data;
        try {
            data = new JSONObject()
                    .put("orderId", "GPA.STANDIN-" + UUID.randomUUID())
                    .put("packageName", in.getStringExtra(EXTRA_PACKAGE))
                    .put("productId", in.getStringExtra(EXTRA_SKU))
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", in.getStringExtra(EXTRA_PAYLOAD))
                    .put("purchaseToken", token)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String signature = paid.sign(data);
        synchronized (paid) {
            paid.owned.put(token, new String[] {in.getStringExtra(EXTRA_SKU), in.getStringExtra(EXTRA_TYPE), data, signature});
        }
        setResult(RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", InAppBillingServiceStandIn.RESPONSE_OK)
                .putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", signature));
        finish();
    }
}
