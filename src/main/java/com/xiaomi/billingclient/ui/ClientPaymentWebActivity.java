/*
 * onCreate reads the pay info from the intent, closes at once when it is missing or not JSON,
 * keeps the order id, hooks the page's success and error callbacks to the web view and loads the
 * page URL. A success hands the data to ResponseParser.addPurchase and reports OK with that list;
 * an error reports the page's code and message with an empty list. Both paths go through
 * finishWith on the UI thread, which sets answered so that onDestroy does not report a second
 * time.
 */
package com.xiaomi.billingclient.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.xiaomi.billingclient.R;
import com.xiaomi.billingclient.api.BillingClient.BillingResponseCode;
import com.xiaomi.billingclient.api.BillingResult;
import com.xiaomi.billingclient.api.Purchase;
import com.xiaomi.billingclient.api.PurchasesUpdatedListener;
import com.xiaomi.billingclient.callback.ErrorCallback;
import com.xiaomi.billingclient.config.Constants;
import com.xiaomi.billingclient.gateway.AppConfig;
import com.xiaomi.billingclient.gateway.ResponseParser;
import com.xiaomi.billingclient.util.PrefsUtils;
import com.xiaomi.billingclient.web.SdkWebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The web channel's payment screen: shows the cashier page that the "payInfo" extra names and
 * reports the page's answer to the static listener. Closed without an answer, it reports
 * PAYMENT_UNKNOWN and keeps the order under "unknown_orders", which JsBridge.queryPurchases asks
 * about later.
 */
public class ClientPaymentWebActivity extends Activity {

    private static PurchasesUpdatedListener purchasesListener;

    /**
     * Null only when the pay info failed to parse; then onDestroy keeps no order and sends no
     * report.
     */
    private String orderId;
    private boolean answered;

    /**
     * Static and cleared in onDestroy, so it must be set again before each launch.
     */
    public static void setPurchasesListener(PurchasesUpdatedListener listener) {
        purchasesListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Constants.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            setRequestedOrientation(Constants.screenOrientation);
        }
        setContentView(R.layout.iap_activity_webview);
        SdkWebView webView = findViewById(R.id.web_view);
        JSONObject payInfo;
        try {
            // getStringExtra gives null when the extra is absent, and the JSONObject constructor
            // then throws NullPointerException, hence that catch.
            payInfo = new JSONObject(getIntent().getStringExtra(Constants.KEY_PAY_INFO));
        } catch (JSONException | NullPointerException e) {
            finish();
            return;
        }
        // optString returns "" for a missing key, so an order without an id still counts as
        // non-null in onDestroy.
        orderId = payInfo.optString("orderId");
        webView.setH5ToCallBack(new ErrorCallback() {
            @Override
            public void onSuccess(String data) {
                List<Purchase> purchases = new ArrayList<>();
                ResponseParser.addPurchase(purchases, data);
                // finishWith touches the activity and the listener, so it runs on the UI thread;
                // runOnUiThread runs it at once when already there.
                runOnUiThread(() -> finishWith(BillingResponseCode.OK, "Payment success", purchases));
            }

            @Override
            public void onErrorCode(int code, String msg) {
                runOnUiThread(() -> finishWith(code, msg, Collections.emptyList()));
            }
        });
        webView.loadUrl(payInfo.optString(Constants.KEY_URL));
    }

    private void finishWith(int code, String msg, List<Purchase> purchases) {
        // Set before finish, since finish leads to onDestroy, which checks this flag.
        answered = true;
        report(code, msg, purchases);
        finish();
    }

    private void report(int code, String msg, List<Purchase> purchases) {
        if (purchasesListener != null) {
            BillingResult result = BillingResult.newBuilder().setResponseCode(code).setDebugMessage(msg).build();
            purchasesListener.onPurchasesUpdated(result, purchases);
        }
    }

    @Override
    public void onDestroy() {
        if (!answered && orderId != null) {
            keepUnknownOrder();
            report(BillingResponseCode.PAYMENT_UNKNOWN, "Payment unknown", Collections.emptyList());
        }
        purchasesListener = null;
        super.onDestroy();
    }

    private void keepUnknownOrder() {
        try {
            String stored = PrefsUtils.getString(this, "unknown_orders");
            // getString gives "" for a missing key; stored text that is not a JSON array throws,
            // and the catch drops this order.
            JSONArray orders = stored.isEmpty() ? new JSONArray() : new JSONArray(stored);
            JSONObject order = new JSONObject();
            order.put("orderId", orderId);
            order.put("pkg", AppConfig.getInstance().getPackageName());
            order.put("orderTime", System.currentTimeMillis());
            orders.put(order);
            PrefsUtils.putString(this, "unknown_orders", orders.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
