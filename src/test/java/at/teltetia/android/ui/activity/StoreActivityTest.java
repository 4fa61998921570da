/*
 * Exercises StoreActivity against Google Play's billing service, wired in through Robolectric
 * shadows, and against the test server through AppHost. openStore binds services, registers the
 * billing binder, starts the store and waits for three products. buySecondProduct walks the
 * payment step, the product grid and Continue. PaidBilling acts as a Play service that accepts
 * every purchase but signs with no key the app trusts, so purchases are rejected and the server's
 * balance stays at the 100 a fresh registration holds. Other tests cover restoring the product
 * step, the history tab and the rewards tab, and tearDown destroys any store a test left running.
 */
package at.teltetia.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import at.teltetia.android.AppHost;
import at.teltetia.android.R;
import at.teltetia.android.application.AstroChatApplication;
import at.teltetia.android.ui.fragment.ProductSelectionFragment;
import at.teltetia.android.ui.fragment.StoreFragment;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingServiceStandIn;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest {

    private ActivityController<StoreActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            // Running the lifecycle down stops whatever the store started, so it does not carry
            // into the next test.
            controller.pause().stop().destroy();
        }
    }

    /** The phone's part: Google Play's billing service, the stand-in unless a test gives another, answers the bind. */
    static void billingOnThisPhone(Application app, IBinder billing) {
        // The action and package must match the intent the app binds with, or the resolve info and
        // binder registered here are never found.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = InAppBillingServiceStandIn.class.getName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        // With no binder given, an InAppBillingServiceStandIn service is created and its onBind
        // result is what the app receives.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, InAppBillingServiceStandIn.class),
                billing != null ? billing : Robolectric.buildService(InAppBillingServiceStandIn.class).create().get().onBind(bind));
    }

    /**
     * For tests alone: Google Play where every purchase goes through, signed by no key the app trusts.
     * The buy intent carries what its purchase screen answers; a purchase stays owned until consumed.
     */
    static final class PaidBilling extends IInAppBillingService.Stub {
        /** By purchase token: {sku, purchase data, signature}. */
        private final Map<String, String[]> owned = new LinkedHashMap<>();

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Billing is reported as supported for every API version and type.
            return 0;
        }

        @Override
        public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            String token = UUID.randomUUID().toString();
            // The purchase data is the JSON the app parses; the random token identifies the
            // purchase for getPurchases and consumePurchase.
            String data = new JSONObject(Map.of("packageName", packageName, "productId", sku, "purchaseState", 0,
                    "developerPayload", payload, "purchaseToken", token)).toString();
            // The signature is Base64 of readable text plus the data, so the app's signature check
            // on it fails.
            String signature = Base64.encodeToString(("not signed by Google Play: " + data).getBytes(), Base64.NO_WRAP);
            // Each buy is recorded as owned at once, before the purchase screen answers.
            owned.put(token, new String[] {sku, data, signature});
            Intent answer = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                    .putExtra("INAPP_DATA_SIGNATURE", signature);
            Bundle result = new Bundle();
            // The answer intent is wrapped as the buy intent, so sending it starts that intent and
            // the test can hand it back as the purchase result.
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(AstroChatApplication.getInstance(), 0, answer,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            return result;
        }

        @Override
        public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
            // LinkedHashMap keeps purchases in the order they were bought, and the three lists
            // stay aligned by index.
            for (String[] purchase : owned.values()) {
                skus.add(purchase[0]);
                data.add(purchase[1]);
                signatures.add(purchase[2]);
            }
            Bundle result = new Bundle();
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return result;
        }

        @Override
        public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            // Returns 0 when the token was owned and is now removed, and 8 when it was unknown or
            // already consumed.
            return owned.remove(purchaseToken) != null ? 0 : 8;
        }
    }

    private StoreActivity openStore(IBinder billing) throws Exception {
        billingOnThisPhone(AppHost.bindServices(), billing);
        controller = Robolectric.buildActivity(StoreActivity.class).setup();
        // Products load asynchronously; all three must be present before any step reads the grid.
        assertTrue(AppHost.idleUntil(() -> AstroChatApplication.getInstance().getProducts().size() == 3, 10000));
        return controller.get();
    }

    private static Fragment top(StoreActivity store) {
        StoreFragment fragment = (StoreFragment) store.getSupportFragmentManager().findFragmentById(R.id.store_fragment);
        List<Fragment> children = fragment.getChildFragmentManager().getFragments();
        // The last child fragment is the step on screen: payment selection first, product
        // selection after Continue.
        return children.get(children.size() - 1);
    }

    /** Google Play, the second product, Continue: Google Play's purchase flow starts. */
    private static void buySecondProduct(StoreActivity store) {
        View payment = top(store).getView();
        payment.findViewById(R.id.fragment_payment_selection_google_wallet_radiobtn).performClick();
        payment.findViewById(R.id.fragment_payment_continue_btn).performClick();
        ProductSelectionFragment products = (ProductSelectionFragment) top(store);
        GridView grid = products.getView().findViewById(R.id.fragment_product_gridview);
        assertEquals(3, grid.getAdapter().getCount());
        // Picks item 1 of the grid, and the header must then show 500 credits for it.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        assertEquals("500 credits", ((TextView) store.findViewById(R.id.activity_payment_selected_credits)).getText().toString());
        products.getView().findViewById(R.id.fragment_product_continue_btn).performClick();
        AppHost.idleFor(200);
    }

    private static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives an empty string when no alert was shown, so the contains checks fail without a
        // null error.
        return dialog == null ? "" : shadowOf(dialog).getMessage().toString();
    }

    private static int credits(String token) throws Exception {
        // The balance is read from the server with this app's token, not from local preferences.
        return AppHost.http("GET", "/api/credits", null, token).getInt("credits");
    }

    @Test
    public void buyingCreditsWithGooglePlayThatAnswersUnpaidCreditsNothing() throws Exception {
        String token = AppHost.registerThisApp(AppHost.newMsisdn());
        StoreActivity store = openStore(null);

        buySecondProduct(store);

        // The default binder does not pay, so the purchase ends in a billing-unavailable error and
        // the balance stays at 100.
        assertTrue(alert(), alert().contains("Error purchasing") && alert().contains("Billing Unavailable"));
        assertEquals(100, credits(token));
    }

    @Test
    public void aPurchaseWhoseSignatureIsNotGooglePlaysNeverReachesTheStoreHost() throws Exception {
        String token = AppHost.registerThisApp(AppHost.newMsisdn());
        StoreActivity store = openStore(new PaidBilling());
        buySecondProduct(store);

        // Google Play's purchase screen answers with the purchase its buy intent carries.
        shadowOf(store).getLastIntentSenderRequest().send();
        // Sending the last intent sender started the wrapped answer intent; it is taken back and
        // passed as the result of request 10001.
        Intent answer = shadowOf((Application) store.getApplicationContext()).getNextStartedActivity();
        store.onActivityResult(10001, Activity.RESULT_OK, answer);
        AppHost.idleFor(500);

        assertTrue(alert(), alert().contains("Signature verification failed"));
        // The owned purchase found at the next store start fails the same check.
        controller.pause().stop().destroy();
        // The new store finds the unconsumed purchase in its inventory; the wait allows up to
        // 10000 for the failure alert.
        controller = Robolectric.buildActivity(StoreActivity.class).setup();
        assertTrue(AppHost.idleUntil(() -> alert().contains("Failed to query inventory"), 10000));
        assertEquals(100, credits(token));
    }

    @Test
    public void theProductStepRestoredBeforeTheProductsArriveOpensEmpty() throws Exception {
        AppHost.registerThisApp(AppHost.newMsisdn());
        StoreActivity store = openStore(null);
        View payment = top(store).getView();
        payment.findViewById(R.id.fragment_payment_selection_google_wallet_radiobtn).performClick();
        payment.findViewById(R.id.fragment_payment_continue_btn).performClick();
        Bundle saved = new Bundle();
        // State is saved on the product step before the activity is torn down, so the restore
        // below returns to that step.
        controller.saveInstanceState(saved).pause().stop().destroy();

        // The app process restarts on the product step: no products are loaded yet.
        AstroChatApplication.getInstance().setProducts(new ArrayList<>());
        // Restoring from the saved bundle with an empty product list must show an empty grid.
        controller = Robolectric.buildActivity(StoreActivity.class).setup(saved);
        GridView grid = controller.get().findViewById(R.id.fragment_product_gridview);
        assertEquals(0, grid.getAdapter().getCount());
    }

    @Test
    public void historyTabListsTheServersEventsNewestFirst() throws Exception {
        String msisdn = AppHost.newMsisdn();
        String token = AppHost.registerThisApp(msisdn);
        // One message to another number spends credits, so the history holds a spend besides the
        // registration bonus.
        AppHost.http("POST", "/api/messages/00436641111111", "hello", token);
        StoreActivity store = openStore(null);

        store.findViewById(R.id.store_tab_history).performClick();
        // The selected tab's current background drawable must be the primary color.
        assertEquals(store.getResources().getColor(R.color.colorPrimary),
                ((ColorDrawable) store.findViewById(R.id.store_tab_history).getBackground().getCurrent()).getColor());
        ListView list = store.findViewById(R.id.trasaction_history_listview);
        assertTrue(AppHost.idleUntil(() -> list.getAdapter().getCount() == 2, 10000));
        assertTrue(list.isShown());
        // Newest first: the 8-credit SMS spend comes before the 100-credit bonus.
        assertEquals("8 credits spent on an SMS", text(list, 0));
        assertEquals("100 credits registration bonus", text(list, 1));
    }

    private static String text(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.offer_earned_credits_text)).getText().toString();
    }

    @Test
    public void rewardsTabPlaysTheRewardedVideo() throws Exception {
        String token = AppHost.registerThisApp(AppHost.newMsisdn());
        StoreActivity store = openStore(null);

        store.findViewById(R.id.store_tab_rewards).performClick();
        View button = store.findViewById(R.id.rewards_video_button);
        assertTrue(button.isShown());
        // The rewards tab hides the store header while showing the video button.
        assertFalse(store.findViewById(R.id.fragment_store_main_header).isShown());
        button.performClick();
        AppHost.idleFor(200);

        // The expected toast names the reward paid for the video: 1 of the credits currency.
        assertTrue(ShadowToast.showedToast("onRewarded! currency: credits  amount: 1"));
    }
}
