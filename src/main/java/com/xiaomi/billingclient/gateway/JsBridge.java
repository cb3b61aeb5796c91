/*
 * Sends billing requests to an H5 page by loading javascript: URLs into WebViews. Each request
 * method builds a JSON argument on the calling thread and posts to the main-looper handler. There
 * runJavaScript creates a fresh BaseWebView and loads Constants.MESSAGE_URL. When the load
 * listener reports onShow, the view gets the callback and loads the javascript: URL; onDismiss
 * reports a network error instead. queryPurchases also prunes expired entries from the
 * "unknown_orders" preference.
 */
package com.xiaomi.billingclient.gateway;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import com.xiaomi.billingclient.api.BillingClient.BillingResponseCode;
import com.xiaomi.billingclient.callback.ActionCallback;
import com.xiaomi.billingclient.callback.ErrorCallback;
import com.xiaomi.billingclient.config.Constants;
import com.xiaomi.billingclient.util.BillingUtils;
import com.xiaomi.billingclient.util.PrefsUtils;
import com.xiaomi.billingclient.web.BaseWebView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通过WebView调用H5页面的计费方法
 */

public class JsBridge {

    private static final String TAG = "JsBridge";
    /**
     * Shared handler on the main looper; the request methods run their WebView work through it
     * because WebView is meant to be used from the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private JsBridge() {
    }

    //WebView加载h5页面
    public static void preload(Context context) {
        final WebView webView = new BaseWebView(context);
        webView.loadUrl(Constants.MESSAGE_URL);
    }

    /**
     * 查询商品信息
     */
    public static void querySkuDetails(Context context, String skuType, List<String> skuIdList, ErrorCallback callback) {
        BillingUtils.log(TAG, "querySkuDetailsH5");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("skuType", skuType);
            JSONArray skuListJson = new JSONArray();
            // Each id is wrapped as an object, e.g. ids ["a","b"] become skuList
            // [{"id":"a"},{"id":"b"}]; a null skuIdList throws NullPointerException here, since
            // only JSONException is caught.
            for (int i = 0; i < skuIdList.size(); i++) {
                JSONObject object = new JSONObject();
                object.put("id", skuIdList.get(i));
                skuListJson.put(object);
            }
            jsonObject.put("skuList", skuListJson);
        } catch (JSONException e) {
            // A JSONException is only printed, and the request still goes out with whatever fields
            // were put before it.
            e.printStackTrace();
        }
        mainHandler.post(() -> {
            // The whole JSON text is quoted, so the page function receives a string literal, not
            // an object, e.g. window.querySkuList("{\"skuType\":\"inapp\",...}").
            String url = "javascript:window.querySkuList({obj})".replace("{obj}", JSONObject.quote(jsonObject.toString()));
            runJavaScript(context, url, callback);
        });
    }

    /**
     * 拉起购买
     */
    public static void launchBillingFlow(Activity activity, String sku, String obfuscatedAccountId, String obfuscatedProfileId, String webhook, ErrorCallback callback) {
        BillingUtils.log(TAG, "launchBillingFlowH5");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sku", sku);
            jsonObject.put("obfuscatedAccountId", obfuscatedAccountId);
            jsonObject.put("obfuscatedProfileId", obfuscatedProfileId);
            jsonObject.put("webhook", webhook);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mainHandler.post(() -> {
            String url = "javascript:window.launchBillingFlow({obj})".replace("{obj}", JSONObject.quote(jsonObject.toString()));
            runJavaScript(activity, url, callback);
        });
    }

    /**
     * 查询已购买商品
     */
    public static void queryPurchases(Context context, String skuType, ErrorCallback callback) {
        BillingUtils.log(TAG, "queryPurchasesH5");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("skuType", skuType);
            // 查询unknown订单
            String unknownOrderString = PrefsUtils.getString(context, "unknown_orders");
            // With no stored orders (missing, empty or "[]"), success is reported at once on the
            // calling thread and no WebView is created.
            if (BillingUtils.anyEmpty(unknownOrderString) || TextUtils.equals(unknownOrderString, "[]")) {
                callback.onSuccess("{purchases:[]}");
                return;
            }
            JSONArray unknownOrderJsonArray = new JSONArray(unknownOrderString);
            JSONArray orderListJsonArray = new JSONArray();
            int length = unknownOrderJsonArray.length();
            // Entries are removed in place, so length-- and i-- keep the index on the element that
            // shifted down. E.g. [A expired, B]: i=0 removes A, length becomes 1, i returns to 0,
            // and B is checked next.
            for (int i = 0; i < length; i++) {
                JSONObject purchase = unknownOrderJsonArray.optJSONObject(i);
                long orderTime = purchase.optLong("orderTime");
                String pkg = purchase.optString("pkg");
                if (BillingUtils.isExpired(orderTime)) {
                    unknownOrderJsonArray.remove(i);
                    length--;
                    i--;
                } else {
                    // Unexpired orders stay in storage whatever their package, but only those
                    // whose "pkg" matches the configured package name are sent, each as {"id":
                    // orderId}.
                    if (TextUtils.equals(pkg, AppConfig.getInstance().getPackageName())) {
                        JSONObject object = new JSONObject();
                        object.put("id", purchase.optString("orderId"));
                        orderListJsonArray.put(object);
                    }
                }
            }
            // The pruned array is saved before the request is posted, so expired entries are
            // dropped even if the page call later fails.
            PrefsUtils.putString(context, "unknown_orders", unknownOrderJsonArray.toString());
            jsonObject.put("orderList", orderListJsonArray);
        } catch (JSONException e) {
            // If the stored text cannot be parsed, nothing is written back and the request is sent
            // with only skuType and no orderList.
            e.printStackTrace();
        }
        mainHandler.post(() -> {
            String url = "javascript:window.queryPurchases({obj})".replace("{obj}", JSONObject.quote(jsonObject.toString()));
            runJavaScript(context, url, callback);
        });
    }

    /**
     * 确认订单
     */
    public static void acknowledgePurchase(Context context, String orderId, ErrorCallback callback) {
        BillingUtils.log(TAG, "acknowledgePurchaseH5");
        mainHandler.post(() -> {
            // Only the raw order id is quoted, so the page function gets a plain string literal
            // rather than a JSON object.
            String url = "javascript:window.acknowledgePurchase({obj})".replace("{obj}", JSONObject.quote(orderId));
            runJavaScript(context, url, callback);
        });
    }

    /**
     * 消耗
     */
    public static void consumePurchase(Context context, String orderId, ErrorCallback callback) {
        BillingUtils.log(TAG, "consumePurchaseH5");
        mainHandler.post(() -> {
            String url = "javascript:window.consumePurchase({obj})".replace("{obj}", JSONObject.quote(orderId));
            runJavaScript(context, url, callback);
        });
    }

    // 页面加载完成后再执行js
    private static void runJavaScript(Context context, String url, ErrorCallback callback) {
        // Must run on the main thread; every caller reaches it through mainHandler. A new view is
        // created per request, so concurrent requests do not share page state. Error results come
        // through onDismiss, while other results reach the callback only via the view after
        // setH5ToCallBack.
        final BaseWebView webView = new BaseWebView(context);
        webView.setWebViewLoadListener(new ActionCallback() {
            @Override
            public void onShow() {
                // getHandler() is mainHandler, so this re-posts rather than running inline: the
                // callback is attached and the javascript: URL loaded on a later main-loop turn,
                // after the listener returns.
                getHandler().post(() -> {
                    webView.setH5ToCallBack(callback);
                    webView.loadUrl(url);
                });
            }

            @Override
            public void onDismiss() {
                // Any dismissal is reported as ERROR with a fixed network message, whatever its
                // cause.
                callback.onErrorCode(BillingResponseCode.ERROR, "request error,please check the network");
            }
        });
        webView.loadUrl(Constants.MESSAGE_URL);
    }


    /**
     * Exposes the shared main-looper handler so other code can post onto the same thread.
     */
    public static Handler getHandler() {
        return mainHandler;
    }
}
