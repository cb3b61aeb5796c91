/*
 * Runs the billing client with no store app on the device, so every job goes through the web
 * channel. There a WebView page, played by the StandInBillingPage shadow, answers SKU queries,
 * launches, purchase queries, acknowledgement and consumption. The tests use the helpers and
 * recorded updates inherited from BillingTestBase. The cashier activity is built from the intent
 * the host started, and the cashier's answer lands one second later, so tests that expect it
 * advance the clock. Static page flags and the screen orientation are reset after each test,
 * because they would otherwise carry into the next one.
 */
package com.xiaomi.billingclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;

import com.xiaomi.billingclient.api.BillingClient;
import com.xiaomi.billingclient.api.Purchase;
import com.xiaomi.billingclient.api.SkuDetails;
import com.xiaomi.billingclient.api.SkuDetailsParams;
import com.xiaomi.billingclient.config.Constants;
import com.xiaomi.billingclient.ui.ClientPaymentWebActivity;
import com.xiaomi.billingclient.util.PrefsUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import standin.StandInBillingPage;
import standin.StandInCatalog;
import standin.StandInStore;

/**
 * The billing jobs in the web channel, with no store on the device.
 */
@Config(shadows = StandInBillingPage.class)
public class WebBillingTest extends BillingTestBase {

    @Before
    public void removeStore() {
        // The store's bind action is made unbindable and the catalog reset, so the connection must
        // succeed, code 0, on the web channel alone.
        StandInStore.declareAbsent(RuntimeEnvironment.getApplication());
        assertEquals(0, connect().getResponseCode());
    }

    @After
    public void resetPage() {
        StandInBillingPage.setUnreachable(false);
        StandInBillingPage.setBrokenImage(false);
        // Constants.screenOrientation is static and setScreenOrientation writes it, so it is put
        // back to -1 after each test.
        Constants.screenOrientation = -1;
    }

    /**
     * Launches the first SKU the query returns, then builds and sets up the
     * ClientPaymentWebActivity the host started, which loads the cashier page and schedules its
     * answer one second later.
     */
    private ActivityController<ClientPaymentWebActivity> buy(String sku) {
        assertEquals(0, launch(querySkus("inapp", sku).get(0)).getResponseCode());
        return StandInBillingPage.runCashier(host);
    }

    @Test
    public void connectsToTheWebChannel() {
        assertTrue(client.isReady());
        client.endConnection();
        assertFalse(client.isReady());
    }

    @Test
    public void subscriptionScreensNeedTheStore() {
        // Both subscription screens need the store, so with it absent nothing is started for a
        // result.
        client.linkedSubsList(host, 7, "vip_month");
        client.linkedSubsDetail(host, 8, "vip_month", "token-1");
        assertNull(shadowOf(host).getNextStartedActivityForResult());
    }

    @Test
    public void queriesSkuDetails() {
        // Of the two SKUs asked for as subs, only vip_month has that type in the reset catalog, so
        // exactly one comes back.
        List<SkuDetails> skus = querySkus(BillingClient.SkuType.SUBS, "coins_100", "vip_month");
        assertEquals(1, skus.size());
        assertEquals("vip_month", skus.get(0).getSku());
    }

    @Test
    public void paidPurchaseKeepsTheOrientationAndReachesTheListener() {
        client.setScreenOrientation(BillingClient.OrientationType.PORTRAIT);
        StandInCatalog.setPaid(true);
        ActivityController<ClientPaymentWebActivity> cashier = buy("coins_100");
        // The PORTRAIT choice made on the client must reach the cashier activity's requested
        // orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, cashier.get().getRequestedOrientation());
        // Advancing one second lets the delayed cashier answer run. The first update is then
        // PAYMENT_SHOW_DIALOG and the second is OK with the paid SKU, after which the cashier
        // finishes.
        idleFor(1000);
        assertEquals(BillingClient.BillingResponseCode.PAYMENT_SHOW_DIALOG, updates.get(0).getResponseCode());
        assertEquals(BillingClient.BillingResponseCode.OK, updates.get(1).getResponseCode());
        assertEquals(List.of("coins_100"), updatedPurchases.get(1).get(0).getSkus());
        assertTrue(cashier.get().isFinishing());
    }

    @Test
    public void unpaidPurchaseAnswersTheCashierCode() {
        // Without setPaid the cashier answers code 1, so the last update is expected to be
        // USER_CANCELED.
        buy("coins_100");
        idleFor(1000);
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, updates.get(updates.size() - 1).getResponseCode());
    }

    @Test
    public void closedCashierKeepsTheOrderForTheNextQuery() {
        StandInCatalog.setPaid(true);
        // The order is paid when the cashier page loads, but the activity is destroyed before the
        // delayed answer, so the listener gets PAYMENT_UNKNOWN while the order id stays stored for
        // the next purchase query.
        buy("coins_100").pause().stop().destroy();
        assertEquals(BillingClient.BillingResponseCode.PAYMENT_UNKNOWN, updates.get(updates.size() - 1).getResponseCode());

        List<Purchase> purchases = queryPurchases(BillingClient.SkuType.INAPP);
        assertEquals(1, purchases.size());
        String token = purchases.get(0).getPurchaseToken();
        assertEquals(0, acknowledge(token));
        // consume returns its code and token joined by a colon; afterwards the purchase is gone,
        // so acknowledging it again gives ITEM_NOT_OWNED.
        assertEquals("0:" + token, consume(token));
        assertEquals(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, acknowledge(token));
    }

    @Test
    public void unknownOrdersArePrunedAndFilteredByPackage() throws Exception {
        // Seeds the stored unknown orders with one five-day-old order and one current order for
        // this package, plus one current order for another package. The query must send only
        // "mine" as orderList. The stored list then drops "old" but keeps "other", so age prunes
        // storage while the package only filters the request.
        long now = System.currentTimeMillis();
        JSONArray orders = new JSONArray()
                .put(new JSONObject().put("orderId", "old").put("pkg", host.getPackageName()).put("orderTime", now - 5 * 86_400_000L))
                .put(new JSONObject().put("orderId", "mine").put("pkg", host.getPackageName()).put("orderTime", now))
                .put(new JSONObject().put("orderId", "other").put("pkg", "other.app").put("orderTime", now));
        PrefsUtils.putString(host, "unknown_orders", orders.toString());
        queryPurchases(BillingClient.SkuType.INAPP);
        assertTrue(StandInBillingPage.lastCall, StandInBillingPage.lastCall.contains("[{\"id\":\"mine\"}]"));
        String kept = PrefsUtils.getString(host, "unknown_orders");
        assertTrue(kept.contains("mine") && kept.contains("other") && !kept.contains("old"));
    }

    @Test
    public void failedPageLoadAnswersError() {
        // A main-frame load failure of the billing page must reach the query callback as ERROR.
        StandInBillingPage.setUnreachable(true);
        int[] code = new int[1];
        client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkuList(List.of("coins_100")).setType("inapp").build(),
                (result, list) -> code[0] = result.getResponseCode());
        idle();
        assertEquals(BillingClient.BillingResponseCode.ERROR, code[0]);
    }

    @Test
    public void failedImageLeavesThePageWorking() {
        // A failed sub-resource load must not fail the page: the query gets exactly one callback,
        // with OK.
        StandInBillingPage.setBrokenImage(true);
        List<Integer> codes = new ArrayList<>();
        client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkuList(List.of("coins_100")).setType("inapp").build(),
                (result, list) -> codes.add(result.getResponseCode()));
        idle();
        assertEquals(List.of(BillingClient.BillingResponseCode.OK), codes);
    }
}
