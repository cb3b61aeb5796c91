/*
 * Runs BillingClient's calls against the service that StandInStore installs. It covers refusals
 * before connecting, connecting and orientation, SKU queries, the plugin version needed for
 * subscriptions, and payments completed through StandInStore.runPaymentScreen. It also covers the
 * wall-clock gap between launches, querying, acknowledging and consuming purchases, and the
 * intents for the subscription screens. StandInCatalog.setPaid(true) is set before each flow that
 * expects a paid purchase. Without it, the flow ends with USER_CANCELED.
 */
package com.xiaomi.billingclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.xiaomi.billingclient.api.BillingClient;
import com.xiaomi.billingclient.api.Purchase;
import com.xiaomi.billingclient.api.SkuDetails;
import com.xiaomi.billingclient.config.Constants;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.StandInCatalog;
import standin.StandInStore;

/**
 * The billing jobs over the store's bound service, through BillingClient.
 */
public class NativeBillingTest extends BillingTestBase {

    private StandInStore store;

    @Before
    public void installStore() {
        // A new store is installed for each test, so pluginVersion and the other settings start
        // afresh.
        store = StandInStore.install(RuntimeEnvironment.getApplication());
    }

    @Test
    public void answersDisconnectedBeforeConnecting() {
        // No idle() runs before the check below, so each refusal is delivered inside the call
        // itself.
        int disconnected = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
        assertFalse(client.isReady());
        // An empty SkuDetails is enough, because the launch is refused before the SKU is read.
        SkuDetails sku = new SkuDetails();
        assertEquals(disconnected, client.launchBillingFlow(host,
                com.xiaomi.billingclient.api.BillingFlowParams.newBuilder().setSkuDetails(sku).build()).getResponseCode());
        int[] codes = new int[4];
        client.querySkuDetailsAsync(com.xiaomi.billingclient.api.SkuDetailsParams.newBuilder()
                .setSkuList(List.of("coins_100")).setType("inapp").build(), (result, list) -> codes[0] = result.getResponseCode());
        client.queryPurchasesAsync("inapp", (result, list) -> codes[1] = result.getResponseCode());
        client.acknowledgePurchase("token", result -> codes[2] = result.getResponseCode());
        client.consumeAsync("token", (result, token) -> codes[3] = result.getResponseCode());
        assertEquals(List.of(disconnected, disconnected, disconnected, disconnected),
                List.of(codes[0], codes[1], codes[2], codes[3]));
    }

    @Test
    public void connectsAndEnds() {
        assertEquals(0, connect().getResponseCode());
        assertTrue(client.isReady());
        // The orientation reaches the service, where the store records it.
        client.setScreenOrientation(BillingClient.OrientationType.LANDSCAPE);
        assertEquals(BillingClient.OrientationType.LANDSCAPE, store.orientation);
        client.endConnection();
        assertFalse(client.isReady());
    }

    @Test
    public void queriesSkuDetails() {
        connect();
        List<SkuDetails> skus = querySkus(BillingClient.SkuType.INAPP, "coins_100", "vip_month");
        // vip_month is not an INAPP item, so only coins_100 comes back, priced "0.99".
        assertEquals(1, skus.size());
        assertEquals("coins_100", skus.get(0).getSku());
        assertEquals("0.99", skus.get(0).getPrice());
    }

    @Test
    public void subscriptionsNeedPlugin121() {
        // With plugin 120, a SUBS query answers FEATURE_NOT_SUPPORTED. With 121 it returns the
        // subscription.
        store.pluginVersion = 120;
        connect();
        int[] code = new int[1];
        client.querySkuDetailsAsync(com.xiaomi.billingclient.api.SkuDetailsParams.newBuilder()
                        .setSkuList(List.of("vip_month")).setType(BillingClient.SkuType.SUBS).build(),
                (result, list) -> code[0] = result.getResponseCode());
        idle();
        assertEquals(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, code[0]);

        store.pluginVersion = 121;
        // The new version is set before reconnecting, and the query after that connect succeeds.
        client.endConnection();
        connect();
        assertEquals(1, querySkus(BillingClient.SkuType.SUBS, "vip_month").size());
    }

    @Test
    public void paidPurchaseReachesTheListener() throws Exception {
        connect();
        StandInCatalog.setPaid(true);
        // A launch answers 0 at once; the purchase itself arrives only after runPaymentScreen.
        assertEquals(0, launch(querySkus("inapp", "coins_100").get(0)).getResponseCode());
        Intent screen = StandInStore.runPaymentScreen(host);
        idle();
        assertEquals(Constants.PAYMENT_ACTION, screen.getAction());
        assertEquals("coins_100", screen.getStringExtra("sku"));
        // The listener gets two updates: first PAYMENT_SHOW_DIALOG, then OK with the purchased
        // SKU.
        assertEquals(BillingClient.BillingResponseCode.PAYMENT_SHOW_DIALOG, updates.get(0).getResponseCode());
        assertEquals(BillingClient.BillingResponseCode.OK, updates.get(1).getResponseCode());
        assertEquals(List.of("coins_100"), updatedPurchases.get(1).get(0).getSkus());
    }

    @Test
    public void unpaidPurchaseIsCanceled() throws Exception {
        connect();
        launch(querySkus("inapp", "coins_100").get(0));
        StandInStore.runPaymentScreen(host);
        idle();
        // Without setPaid(true), the last update is USER_CANCELED.
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, updates.get(updates.size() - 1).getResponseCode());
    }

    @Test
    public void pluginBelow113PaysWithTheServicePayInfo() throws Exception {
        // With a plugin below 113, the payInfo extra must contain an order reference from the
        // service.
        store.pluginVersion = 112;
        connect();
        StandInCatalog.setPaid(true);
        launch(querySkus("inapp", "coins_100").get(0));
        Intent screen = StandInStore.runPaymentScreen(host);
        idle();
        assertTrue(screen.getStringExtra("payInfo").contains("order-"));
        assertEquals(BillingClient.BillingResponseCode.OK, updates.get(updates.size() - 1).getResponseCode());
    }

    @Test
    public void secondLaunchWithinGapIsRefused() throws InterruptedException {
        connect();
        SkuDetails sku = querySkus("inapp", "coins_100").get(0);
        assertEquals(0, launch(sku).getResponseCode());
        // A second launch right after the first answers ERROR.
        assertEquals(BillingClient.BillingResponseCode.ERROR, launch(sku).getResponseCode());
        // The gap is measured in wall-clock time, so advancing the looper would not open it; the
        // test sleeps 1600 ms instead.
        Thread.sleep(1600);
        assertEquals(0, launch(sku).getResponseCode());
    }

    @Test
    public void queriesAcknowledgesAndConsumesPurchases() throws Exception {
        connect();
        StandInCatalog.setPaid(true);
        launch(querySkus("inapp", "coins_100").get(0));
        StandInStore.runPaymentScreen(host);
        idle();
        List<Purchase> purchases = queryPurchases(BillingClient.SkuType.INAPP);
        assertEquals(1, purchases.size());
        // The INAPP purchase does not appear in the SUBS query.
        assertTrue(queryPurchases(BillingClient.SkuType.SUBS).isEmpty());
        String token = purchases.get(0).getPurchaseToken();

        assertEquals(0, acknowledge(token));
        assertTrue(queryPurchases(BillingClient.SkuType.INAPP).get(0).isAcknowledged());
        // An unknown token is answered with ITEM_NOT_OWNED.
        assertEquals(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, acknowledge("unknown"));

        assertEquals("0:" + token, consume(token));
        assertTrue(queryPurchases(BillingClient.SkuType.INAPP).isEmpty());
        // Once consumed, the token is unknown: the answer is ITEM_NOT_OWNED with an empty token.
        assertEquals(BillingClient.BillingResponseCode.ITEM_NOT_OWNED + ":", consume(token));
    }

    @Test
    public void opensSubscriptionScreens() {
        // No connect is needed; the screens open as activities for result with the given request
        // codes.
        client.linkedSubsList(host, 7, "vip_month");
        Intent list = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(Constants.SUBSCRIPTION_LIST_ACTION, list.getAction());
        assertEquals(host.getPackageName(), list.getStringExtra("packageName"));

        client.linkedSubsDetail(host, 8, "vip_month", "token-1");
        Intent detail = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(Constants.SUBSCRIPTION_DETAIL_ACTION, detail.getAction());
        assertEquals("token-1", detail.getStringExtra("purchaseToken"));
        assertEquals("vip_month", detail.getStringExtra("reserve_data"));

        // An empty purchase token starts no activity.
        client.linkedSubsDetail(host, 8, "vip_month", "");
        assertNull(shadowOf(host).getNextStartedActivityForResult());
    }
}
