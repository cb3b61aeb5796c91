/*
 * Drives one billing session on Robolectric's main looper: connect, query two SKUs, buy the first
 * one returned, run the payment screen, list in-app purchases, open the subscription list and
 * disconnect. Each call whose result arrives by callback is followed by idle(), so that work
 * queued on the main looper runs before the next step depends on it. The SKU list is the one piece
 * of shared state: the query callback fills it and the launch step reads it.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.xiaomi.billingclient.api.BillingClient;
import com.xiaomi.billingclient.api.BillingFlowParams;
import com.xiaomi.billingclient.api.SkuDetails;
import com.xiaomi.billingclient.api.SkuDetailsParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInStore;

/**
 * The example: a plain host activity under Robolectric, with the stand-in store installed, does
 * what an app does with the client and prints each result.
 * Run it with: mvn -q test -Dtest=BillingExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class BillingExample {

    /**
     * Runs every task now queued on the main looper, on the test thread, and returns once the
     * queue is empty.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        StandInStore.install(host.getApplication());

        BillingClient client = BillingClient.newBuilder(host)
                .setListener((result, purchases) -> System.out.println("purchase update: code "
                        + result.getResponseCode() + " (" + result.getDebugMessage() + "), purchases " + purchases.size()))
                .build();
        client.startConnection(result -> System.out.println("setup: code " + result.getResponseCode()
                + " (" + result.getDebugMessage() + "), ready " + client.isReady()));
        idle();

        // A list rather than a local assigned inside the lambda, since a lambda may only read
        // effectively final locals.
        List<SkuDetails> skus = new ArrayList<>();
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkuList(Arrays.asList("coins_100", "vip_month")).setType(BillingClient.SkuType.ALL).build();
        client.querySkuDetailsAsync(params, (result, list) -> {
            skus.addAll(list);
            for (SkuDetails sku : list) {
                System.out.println("sku: " + sku.getSku() + " (" + sku.getType() + ") " + sku.getTitle() + " " + sku.getPrice());
            }
        });
        idle();

        // Takes whatever SKU the callback delivered first, not necessarily coins_100; with an
        // empty result this throws IndexOutOfBoundsException.
        BillingFlowParams flow = BillingFlowParams.newBuilder().setSkuDetails(skus.get(0)).build();
        System.out.println("launch: code " + client.launchBillingFlow(host, flow).getResponseCode());
        idle();
        StandInStore.runPaymentScreen(host);
        idle();

        client.queryPurchasesAsync(BillingClient.SkuType.INAPP, (result, purchases) ->
                System.out.println("purchases: code " + result.getResponseCode() + ", " + purchases.size() + " owned"));
        idle();

        client.linkedSubsList(host, 1, "vip_month");
        System.out.println("subscription list opened: "
                + shadowOf(host).getNextStartedActivityForResult().intent.getAction());
        client.endConnection();
    }
}
