/*
 * Feeds ResponseParser hand-written JSON strings and checks what it builds. It covers SKU details
 * with a nested one-time offer and subscription plans, purchases whose skus are objects carrying
 * an id, and the split of a raw response into data or an error code for an ErrorCallback. Each
 * test also passes malformed or partial input, showing what the parser skips, leaves null or
 * reports.
 */
package com.xiaomi.billingclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.xiaomi.billingclient.api.Purchase;
import com.xiaomi.billingclient.api.SkuDetails;
import com.xiaomi.billingclient.callback.ErrorCallback;
import com.xiaomi.billingclient.gateway.ResponseParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The shapes of the answers that ResponseParser reads.
 */
@RunWith(RobolectricTestRunner.class)
public class ResponseParserTest {

    @Test
    public void readsSkuWithOneTimeOfferAndSubscriptionPlans() {
        // The array holds a full SKU, then a string, then another object; the size of 1 shows
        // reading stops at the first non-object entry, since a lone {"sku":...} is otherwise read,
        // as the last assertion shows.
        String json = "{\"skus\":[{\"sku\":\"vip\",\"type\":\"subs\",\"price\":\"4.99\","
                + "\"oneTimePurchaseOfferDetails\":{\"formattedPrice\":\"$4.99\",\"priceAmountMicros\":4990000},"
                + "\"planDetails\":[{\"planId\":\"monthly\",\"offerToken\":\"ot\",\"offerTags\":[\"intro\"],"
                + "\"pricingPhases\":[{\"billingPeriod\":\"P1M\",\"price\":\"$4.99\",\"recurrenceMode\":1}]}]},"
                + "\"not an object\",{\"sku\":\"never read\"}]}";
        List<SkuDetails> skus = ResponseParser.parseSkuDetails(json);
        assertEquals(1, skus.size());
        SkuDetails sku = skus.get(0);
        assertEquals("vip", sku.getSku());
        // 4990000 micros is 4.99 in whole units, matching the formatted "$4.99".
        assertEquals(4990000L, sku.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
        SkuDetails.SubscriptionOfferDetails plan = sku.getSubscriptionOfferDetails().get(0);
        // The JSON key planId becomes the base plan id, and a phase's "price" becomes its
        // formatted price.
        assertEquals("monthly", plan.getBasePlanId());
        assertEquals(List.of("intro"), plan.getOfferTags());
        SkuDetails.PricingPhase phase = plan.getPricingPhases().getPricingPhaseList().get(0);
        assertEquals("P1M", phase.getBillingPeriod());
        assertEquals("$4.99", phase.getFormattedPrice());
        // A top-level array instead of an object yields an empty list rather than an exception.
        assertTrue(ResponseParser.parseSkuDetails("[]").isEmpty());
        // A SKU with no planDetails gets null subscription offers, not an empty list.
        assertNull(ResponseParser.parseSkuDetails("{\"skus\":[{\"sku\":\"a\"}]}").get(0).getSubscriptionOfferDetails());
    }

    @Test
    public void readsPurchasesWithSkuObjects() {
        List<Purchase> purchases = ResponseParser.parseQueryPurchases("{\"purchases\":["
                + "{\"orderId\":\"o1\",\"purchaseState\":1,\"acknowledged\":true,\"skus\":[{\"id\":\"a\"},{\"id\":\"b\"}]},"
                + "{\"orderId\":\"o2\"}]}");
        assertEquals(2, purchases.size());
        // Ids are taken from each sku object's "id", in array order.
        assertEquals(List.of("a", "b"), purchases.get(0).getSkus());
        assertTrue(purchases.get(0).isAcknowledged());
        assertEquals("o2", purchases.get(1).getOrderId());
        // A purchase with only an orderId is kept, with null skus.
        assertNull(purchases.get(1).getSkus());

        List<Purchase> list = new ArrayList<>();
        // Text that is not JSON is dropped without throwing, leaving the list unchanged.
        ResponseParser.addPurchase(list, "not json");
        assertTrue(list.isEmpty());
        // An object with no "purchases" key gives an empty list.
        assertTrue(ResponseParser.parseQueryPurchases("{}").isEmpty());
    }

    @Test
    public void dispatchesEachResponseShape() throws Exception {
        List<String> seen = new ArrayList<>();
        ErrorCallback callback = new ErrorCallback() {
            public void onSuccess(String data) {
                seen.add("data " + data);
            }

            public void onErrorCode(int code, String msg) {
                seen.add(code + " " + msg);
            }
        };
        // Code 0 passes the text of "data" to onSuccess, or "{}" when data is missing; a nonzero
        // code passes the code and "desc".
        ResponseParser.dispatchResponse("{\"code\":0,\"data\":{\"a\":1}}", callback);
        ResponseParser.dispatchResponse("{\"code\":0}", callback);
        ResponseParser.dispatchResponse("{\"code\":8,\"desc\":\"not owned\"}", callback);
        // With no "code" key the callback gets error 6 and an empty message, while text that is
        // not JSON gets 6 with a fixed message.
        ResponseParser.dispatchResponse("{\"data\":{}}", callback);
        ResponseParser.dispatchResponse("<html>", callback);
        assertEquals(List.of("data {\"a\":1}", "data {}", "8 not owned", "6 ", "6 response data format illegal"), seen);
    }
}
