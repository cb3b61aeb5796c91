package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN, not part of the library: the in-memory catalog and orders behind the stand-in store
 * (StandInStore) and the stand-in billing page (StandInBillingPage), which replace the store's
 * billing service and the web billing page that can't be had here. Orders are unpaid unless a
 * test's own call to setPaid(true) says otherwise.
 */
public final class StandInCatalog {

    private static final Map<String, JSONObject> skus = new LinkedHashMap<>();
    private static final Map<String, String> openOrders = new LinkedHashMap<>();
    private static final Map<String, JSONObject> purchases = new LinkedHashMap<>();
    private static String packageName = "";
    private static boolean paid;
    private static int orderCount;

    private StandInCatalog() {
    }

    /**
     * Empties the orders and stocks two SKUs: "coins_100" (inapp) and "vip_month" (subs).
     */
    public static void reset(String appPackageName) {
        skus.clear();
        openOrders.clear();
        purchases.clear();
        paid = false;
        packageName = appPackageName;
        addSku("coins_100", "inapp", "100 coins", "0.99");
        addSku("vip_month", "subs", "VIP month", "4.99");
    }

    public static void addSku(String sku, String type, String title, String price) {
        try {
            skus.put(sku, new JSONObject().put("sku", sku).put("type", type).put("title", title)
                    .put("price", price).put("priceCurrencyCode", "USD"));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public static boolean isPaid() {
        return paid;
    }

    /**
     * {"skus":[...]} with the asked SKUs of that type ("all" takes every type).
     */
    static JSONObject skuDetails(String type, Collection<String> ids) throws JSONException {
        JSONArray array = new JSONArray();
        for (String id : ids) {
            JSONObject sku = skus.get(id);
            if (sku != null && typeMatches(type, sku.getString("type"))) {
                array.put(sku);
            }
        }
        return new JSONObject().put("skus", array);
    }

    /**
     * {"purchases":[...]} of that type, or with those order ids when orderIds is not null.
     */
    static JSONObject purchases(String type, Collection<String> orderIds) throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject purchase : purchases.values()) {
            boolean wanted = orderIds == null
                    ? typeMatches(type, purchase.getString("type"))
                    : orderIds.contains(purchase.getString("orderId"));
            if (wanted) {
                array.put(purchase);
            }
        }
        return new JSONObject().put("purchases", array);
    }

    /**
     * A new order's payInfo, {"orderId":..,"sku":..}, or null for an unknown SKU.
     */
    static JSONObject openOrder(String sku) throws JSONException {
        if (!skus.containsKey(sku)) {
            return null;
        }
        String orderId = "order-" + (++orderCount);
        openOrders.put(orderId, sku);
        return new JSONObject().put("orderId", orderId).put("sku", sku);
    }

    /**
     * Pays an open order and answers its purchase, or null when nothing is paid.
     */
    static JSONObject pay(String orderId) throws JSONException {
        String sku = openOrders.remove(orderId);
        if (!paid || sku == null) {
            return null;
        }
        JSONObject purchase = new JSONObject()
                .put("orderId", orderId)
                .put("purchaseToken", "token-" + orderId)
                .put("packageName", packageName)
                .put("purchaseState", 1)
                .put("acknowledged", false)
                .put("purchaseTime", String.valueOf(System.currentTimeMillis()))
                .put("quantity", 1)
                .put("type", skus.get(sku).getString("type"))
                .put("skus", new JSONArray().put(new JSONObject().put("id", sku)));
        purchases.put(purchase.getString("purchaseToken"), purchase);
        return purchase;
    }

    /**
     * 0, or ITEM_NOT_OWNED (8) for an unknown token.
     */
    static int acknowledge(String token) throws JSONException {
        JSONObject purchase = purchases.get(token);
        if (purchase == null) {
            return 8;
        }
        purchase.put("acknowledged", true);
        return 0;
    }

    /**
     * 0, or ITEM_NOT_OWNED (8) for an unknown token.
     */
    static int consume(String token) {
        return purchases.remove(token) == null ? 8 : 0;
    }

    static List<String> ids(JSONArray objects) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < objects.length(); i++) {
            ids.add(objects.optJSONObject(i).optString("id"));
        }
        return ids;
    }

    private static boolean typeMatches(String asked, String type) {
        return "all".equals(asked) || type.equals(asked);
    }
}
