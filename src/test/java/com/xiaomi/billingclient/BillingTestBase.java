/*
 * Gives each test a resumed Robolectric activity and a BillingClient built on it with a purchase
 * listener, after reopening the client's launch gate. The helpers start one asynchronous client
 * call, run the main looper, and return what the callback stored, so a callback that has not run
 * shows up as an empty or sentinel value. Subclass @Before methods run after createHost, so the
 * client already exists when they run. After each test the float views are dismissed and the
 * connection is ended.
 */
package com.xiaomi.billingclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.xiaomi.billingclient.api.BillingClient;
import com.xiaomi.billingclient.api.BillingFlowParams;
import com.xiaomi.billingclient.api.BillingResult;
import com.xiaomi.billingclient.api.Purchase;
import com.xiaomi.billingclient.api.SkuDetails;
import com.xiaomi.billingclient.api.SkuDetailsParams;
import com.xiaomi.billingclient.gateway.BillingClientImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A plain host activity and a client built on it, as an app does; the purchase updates it gets are
 * kept in updates.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BillingTestBase {

    /**
     * The controller is kept so that tests can drive the host through pause, stop and destroy.
     */
    protected ActivityController<Activity> hostController;
    protected Activity host;
    protected BillingClient client;
    /**
     * Both lists are appended in the same listener call, so entry i of updates belongs with entry
     * i of updatedPurchases.
     */
    protected final List<BillingResult> updates = new ArrayList<>();
    protected final List<List<Purchase>> updatedPurchases = new ArrayList<>();

    @Before
    public void createHost() throws ReflectiveOperationException {
        // The client is a process-wide singleton that gates launches by wall-clock time: open the
        // gate that an earlier test's launch closed.
        Field lastLaunchTime = BillingClientImpl.class.getDeclaredField("lastLaunchTime");
        // The field is private, so it has to be made accessible before it can be written.
        lastLaunchTime.setAccessible(true);
        // Zero puts the last launch as far back as possible, so the first launch in this test is
        // never refused by the gap.
        lastLaunchTime.setLong(BillingClientImpl.getInstance(), 0L);
        // setup() runs create, start and resume, so the host is resumed before the client is built
        // on it.
        hostController = Robolectric.buildActivity(Activity.class).setup();
        host = hostController.get();
        client = BillingClient.newBuilder(host).setListener((result, purchases) -> {
            updates.add(result);
            updatedPurchases.add(purchases);
        }).build();
    }

    @After
    public void endClient() {
        // The client and FloatViewManager live for the whole process, so windows and the
        // connection would otherwise carry over into the next test.
        client.dismissFloatView();
        client.endConnection();
    }

    /**
     * Runs only the tasks that are already due; the clock does not move, so delayed tasks stay
     * queued.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper clock forward, running each delayed task whose time falls within the
     * window.
     */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected BillingResult connect() {
        BillingResult[] setup = new BillingResult[1];
        client.startConnection(result -> setup[0] = result);
        // Setup gets 500 ms of looper time. If the callback has not run by then, the result is
        // null.
        idleFor(500);
        return setup[0];
    }

    /**
     * The response-code check runs inside the callback, so a failed query fails the test with the
     * debug message. A callback that never runs gives an empty list.
     */
    protected List<SkuDetails> querySkus(String type, String... skus) {
        List<SkuDetails> details = new ArrayList<>();
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkuList(Arrays.asList(skus)).setType(type).build();
        client.querySkuDetailsAsync(params, (result, list) -> {
            assertEquals(result.getDebugMessage(), 0, result.getResponseCode());
            details.addAll(list);
        });
        idle();
        return details;
    }

    protected BillingResult launch(SkuDetails sku) {
        // The launch result comes back synchronously; idle() then runs whatever the launch posted.
        BillingResult result = client.launchBillingFlow(host, BillingFlowParams.newBuilder().setSkuDetails(sku).build());
        idle();
        return result;
    }

    protected List<Purchase> queryPurchases(String type) {
        List<Purchase> purchases = new ArrayList<>();
        client.queryPurchasesAsync(type, (result, list) -> purchases.addAll(list));
        idle();
        return purchases;
    }

    protected int acknowledge(String token) {
        // MIN_VALUE means the callback never ran; no response code is expected to take that value.
        int[] code = {Integer.MIN_VALUE};
        client.acknowledgePurchase(token, result -> code[0] = result.getResponseCode());
        idle();
        return code[0];
    }

    protected String consume(String token) {
        String[] consumed = new String[1];
        // Joins the code and the token, for example "0:" followed by the token, or the
        // ITEM_NOT_OWNED code followed by ":" when the token comes back empty. A null token would
        // appear as "null".
        client.consumeAsync(token, (result, purchaseToken) -> consumed[0] = result.getResponseCode() + ":" + purchaseToken);
        idle();
        return consumed[0];
    }
}
