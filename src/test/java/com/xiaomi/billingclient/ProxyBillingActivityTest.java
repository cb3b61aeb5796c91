/*
 * Checks, under Robolectric, how ProxyBillingActivity reports the answer of the screen it starts
 * for a result to its static purchase listener. Each test records every onPurchasesUpdated call,
 * then drives the activity through its lifecycle. answer() launches it with a package name and
 * SKU, replies to the started screen and tears it down. The other tests create or exit the
 * activity without any reply. The listener is set again before each test because
 * setPurchaseListener is static, and JUnit gives each test fresh lists that the previous listener
 * would not see.
 */
package com.xiaomi.billingclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.xiaomi.billingclient.api.BillingResult;
import com.xiaomi.billingclient.api.Purchase;
import com.xiaomi.billingclient.callback.PurchaseListener;
import com.xiaomi.billingclient.ui.ProxyBillingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * How ProxyBillingActivity turns the store screen's answer into a purchase update.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyBillingActivityTest {

    /**
     * Each update appends to both lists at once, so purchases.get(i) always belongs to
     * results.get(i).
     */
    private final List<BillingResult> results = new ArrayList<>();
    private final List<List<Purchase>> purchases = new ArrayList<>();

    @Before
    public void listen() {
        // Only onPurchasesUpdated records anything; the launch callbacks are left empty.
        ProxyBillingActivity.setPurchaseListener(new PurchaseListener() {
            public void onCreated() { }
            public void onLaunching() { }
            public void onLaunched() { }
            public void onLaunchFailed() { }

            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                results.add(billingResult);
                purchases.add(list);
            }
        });
    }

    /**
     * Returns the response code of the single update caused by one reply carrying data, and fails
     * if the reply does not finish the activity or yields other than one update.
     */
    private int answer(Intent data) {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), ProxyBillingActivity.class)
                .putExtra("packageName", "app.package").putExtra("sku", "coins_100");
        // setup() runs create through resume, so by now the activity has started its screen for a
        // result.
        ActivityController<ProxyBillingActivity> controller = Robolectric.buildActivity(ProxyBillingActivity.class, launch).setup();
        ShadowActivity proxy = shadowOf(controller.get());
        ShadowActivity.IntentForResult screen = proxy.getNextStartedActivityForResult();
        // receiveResult matches the reply to the pending request by the very intent that was
        // started, so screen.intent must be passed back unchanged.
        proxy.receiveResult(screen.intent, 200, data);
        assertTrue(controller.get().isFinishing());
        // Teardown comes before the count check, so a second update sent on destroy would fail the
        // test.
        controller.pause().stop().destroy();
        assertEquals(1, results.size());
        return results.get(0).getResponseCode();
    }

    @Test
    public void cancelIsUserCanceled() {
        // A "cancel" backFlag is expected to give code 1.
        assertEquals(1, answer(new Intent().putExtra("backFlag", "cancel")));
    }

    @Test
    public void paymentWithPurchaseIsOk() {
        // The purchase JSON lists its skus as objects with an id, the shape ResponseParser reads.
        String purchase = "{\"orderId\":\"o1\",\"purchaseToken\":\"t1\",\"skus\":[{\"id\":\"coins_100\"}]}";
        assertEquals(0, answer(new Intent().putExtra("backFlag", "payment").putExtra("purchase", purchase)));
        assertEquals("t1", purchases.get(0).get(0).getPurchaseToken());
    }

    @Test
    public void paymentWithoutPurchaseIsUnknown() {
        // A "payment" reply with no purchase extra still reports an empty list, not null.
        assertEquals(9, answer(new Intent().putExtra("backFlag", "payment")));
        assertTrue(purchases.get(0).isEmpty());
    }

    @Test
    public void recreationFinishesWithoutAScreenAndReportsUnknown() {
        // Created from a saved Bundle with no launch extras, the activity must finish without
        // starting a screen, and code 9 is reported by the time it is destroyed.
        ActivityController<ProxyBillingActivity> controller =
                Robolectric.buildActivity(ProxyBillingActivity.class).create(new Bundle());
        assertTrue(controller.get().isFinishing());
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
        controller.destroy();
        assertEquals(9, results.get(0).getResponseCode());
    }

    @Test
    public void exitWithoutResultReportsUnknown() {
        // A full lifecycle with no reply at all must still report one update, code 9.
        Robolectric.buildActivity(ProxyBillingActivity.class).setup().pause().stop().destroy();
        assertEquals(9, results.get(0).getResponseCode());
    }
}
