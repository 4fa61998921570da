package at.teltetia.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import at.teltetia.android.AppHost;
import at.teltetia.android.R;
import at.teltetia.android.application.AstroChatApplication;
import at.teltetia.android.server.JsonRequestManager;
import at.teltetia.android.ui.fragment.ProductSelectionFragment;
import at.teltetia.android.ui.fragment.StoreFragment;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.android.vending.billing.PurchaseActivityStandIn;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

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
        InAppBillingServiceStandIn.paidForTests = null;
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** The phone's part: Google Play's billing service, here the stand-in, answers the bind. */
    static void billingOnThisPhone(Application app) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = InAppBillingServiceStandIn.class.getName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, InAppBillingServiceStandIn.class),
                Robolectric.buildService(InAppBillingServiceStandIn.class).create().get().onBind(bind));
    }

    private StoreActivity openStore(String token) throws Exception {
        billingOnThisPhone(AppHost.bindServices());
        controller = Robolectric.buildActivity(StoreActivity.class).setup();
        assertTrue(AppHost.idleUntil(() -> AstroChatApplication.getInstance().getProducts().size() == 3, 10000));
        return controller.get();
    }

    private static Fragment top(StoreActivity store) {
        StoreFragment fragment = (StoreFragment) store.getSupportFragmentManager().findFragmentById(R.id.store_fragment);
        List<Fragment> children = fragment.getChildFragmentManager().getFragments();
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
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        assertEquals("500 credits", ((TextView) store.findViewById(R.id.activity_payment_selected_credits)).getText().toString());
        products.getView().findViewById(R.id.fragment_product_continue_btn).performClick();
        AppHost.idleFor(200);
    }

    private static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : shadowOf(dialog).getMessage().toString();
    }

    private static int credits(String token) throws Exception {
        return AppHost.http("GET", "/api/credits", null, token).getInt("credits");
    }

    @Test
    public void buyingCreditsWithGooglePlayThatAnswersUnpaidCreditsNothing() throws Exception {
        String token = AppHost.registerThisApp(AppHost.newMsisdn());
        StoreActivity store = openStore(token);

        buySecondProduct(store);

        assertTrue(alert(), alert().contains("Error purchasing") && alert().contains("Billing Unavailable"));
        assertEquals(100, credits(token));
    }

    @Test
    public void aPurchaseWhoseSignatureIsNotGooglePlaysNeverReachesTheStoreHost() throws Exception {
        String token = AppHost.registerThisApp(AppHost.newMsisdn());
        // Paid, but signed by no key the app trusts.
        InAppBillingServiceStandIn.paidForTests = new InAppBillingServiceStandIn.PaidPurchases() {
            @Override
            public String sign(String purchaseData) {
                return Base64.encodeToString(("not signed by Google Play: " + purchaseData).getBytes(), Base64.NO_WRAP);
            }
        };
        StoreActivity store = openStore(token);
        buySecondProduct(store);

        shadowOf(store).getLastIntentSenderRequest().send();
        Intent buy = shadowOf((Application) store.getApplicationContext()).getNextStartedActivity();
        assertEquals(PurchaseActivityStandIn.class.getName(), buy.getComponent().getClassName());
        Activity playScreen = Robolectric.buildActivity(PurchaseActivityStandIn.class, buy).create().get();
        store.onActivityResult(10001, shadowOf(playScreen).getResultCode(), shadowOf(playScreen).getResultIntent());
        AppHost.idleFor(500);

        assertTrue(alert(), alert().contains("Signature verification failed"));
        // The owned purchase found at the next store start fails the same check.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(StoreActivity.class).setup();
        assertTrue(AppHost.idleUntil(() -> alert().contains("Failed to query inventory"), 10000));
        assertEquals(100, credits(token));
    }

    @Test
    public void theStoreHostCreditsAPurchaseTheAppSendsOnlyOnce() throws Exception {
        String token = AppHost.registerThisApp(AppHost.newMsisdn());
        AppHost.bindServices();
        String purchase = new JSONObject().put("orderId", "GPA.1").put("packageName", "at.teltetia.android")
                .put("productId", "credits_500").put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0).put("purchaseToken", "token-" + System.nanoTime()).toString();
        JsonRequestManager requests = JsonRequestManager.getInstance(AstroChatApplication.getInstance().getContext());
        AtomicReference<Object> answer = new AtomicReference<>();

        requests.createInAppBillingPurchaseRequest(answer::set, answer::set, purchase, "c2lnbmF0dXJl", AstroChatApplication.getInstance().getContext());
        assertTrue(AppHost.idleUntil(() -> answer.get() != null, 10000));
        assertTrue(String.valueOf(answer.get()), answer.get() instanceof JSONObject);
        answer.set(null);
        requests.createInAppBillingPurchaseRequest(answer::set, answer::set, purchase, "c2lnbmF0dXJl", AstroChatApplication.getInstance().getContext());
        assertTrue(AppHost.idleUntil(() -> answer.get() != null, 10000));
        assertEquals(409, ((com.android.volley.VolleyError) answer.get()).networkResponse.statusCode);

        assertEquals(600, credits(token));
    }

    @Test
    public void historyTabListsTheServersEventsNewestFirst() throws Exception {
        String msisdn = AppHost.newMsisdn();
        String token = AppHost.registerThisApp(msisdn);
        AppHost.http("POST", "/api/messages/00436641111111", "hello", token);
        StoreActivity store = openStore(token);

        store.findViewById(R.id.store_tab_history).performClick();
        assertEquals(store.getResources().getColor(R.color.colorPrimary),
                ((ColorDrawable) store.findViewById(R.id.store_tab_history).getBackground().getCurrent()).getColor());
        ListView list = store.findViewById(R.id.trasaction_history_listview);
        assertTrue(AppHost.idleUntil(() -> list.getAdapter().getCount() == 2, 10000));
        assertTrue(list.isShown());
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
        StoreActivity store = openStore(token);

        store.findViewById(R.id.store_tab_rewards).performClick();
        View button = store.findViewById(R.id.rewards_video_button);
        assertTrue(button.isShown());
        assertFalse(store.findViewById(R.id.fragment_store_main_header).isShown());
        button.performClick();
        AppHost.idleFor(200);

        assertTrue(ShadowToast.showedToast("onRewarded! currency: credits  amount: 1"));
    }
}
