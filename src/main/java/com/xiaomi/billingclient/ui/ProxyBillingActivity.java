/*
 * Hands a purchase to the store app and turns its answer into a billing result for a static
 * listener. onCreate builds a store intent from the caller's extras, starts it for a result, and
 * reports each launch stage to the listener. onActivityResult maps the returned "backFlag" to a
 * response code and a purchase list, marks a normal exit and finishes. onDestroy reports an
 * unknown payment if no normal exit was marked, then clears the listener. The listener must be set
 * before the activity starts, and a later set replaces it.
 */
package com.xiaomi.billingclient.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.xiaomi.billingclient.api.BillingClient.BillingResponseCode;
import com.xiaomi.billingclient.api.BillingResult;
import com.xiaomi.billingclient.api.Purchase;
import com.xiaomi.billingclient.callback.PurchaseListener;
import com.xiaomi.billingclient.config.Constants;
import com.xiaomi.billingclient.gateway.ResponseParser;
import com.xiaomi.billingclient.util.BillingUtils;

import java.util.ArrayList;
import java.util.Collections;

public class ProxyBillingActivity extends Activity {

    /**
     * Must match the code checked in onActivityResult; results with any other code give no
     * callback but still finish the activity.
     */
    private final int requestCode = 100;
    /**
     * Set only in onActivityResult; onDestroy reads it to tell a flow that got a result from one
     * that ended without one.
     */
    private boolean normalExit;
    private final String tag = ProxyBillingActivity.class.getSimpleName();
    /**
     * Static so the caller can set it before the activity exists; onDestroy clears it, so each
     * launch needs a fresh set.
     */
    private static PurchaseListener purchaseListener;

    public ProxyBillingActivity() {
    }

    public static void setPurchaseListener(PurchaseListener listener) {
        purchaseListener = listener;
    }

    // Immersive sticky full screen: hides the status and navigation bars.
    public static void fullScreenImmersive(View view) {
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null state means the activity is being recreated, so it finishes instead of
        // launching the store a second time; onDestroy then runs with normalExit still false.
        if (savedInstanceState != null) {
            finish();
        } else {
            BillingUtils.log(tag, "onCreate");
            if (purchaseListener != null) {
                purchaseListener.onCreated();
            }
            BillingUtils.setTransparentStatusBar(this);
            Intent intent = getIntent();
            if (intent != null) {
                try {
                    if (purchaseListener != null) {
                        purchaseListener.onLaunching();
                    }
                    Intent storeIntent = BillingUtils.createStoreIntent(Constants.PAYMENT_ACTION,
                            Constants.PAYMENT_DISCOVER_ACTION);
                    // Falls back to the system payment action when nothing handles the first one.
                    // The fallback is not checked, so a missing handler surfaces as an exception
                    // from startActivityForResult, caught below.
                    if (!BillingUtils.hasActivityFor(this, storeIntent)) {
                        storeIntent.setAction(Constants.PAYMENT_SYSTEM_ACTION);
                    }

                    storeIntent.putExtra("flag", "developer");
                    storeIntent.putExtra("packageName", intent.getStringExtra("packageName"));
                    storeIntent.putExtra("payInfo", intent.getStringExtra("payInfo"));
                    storeIntent.putExtra("sdkVersionCode", 110);
                    storeIntent.putExtra("skuType", intent.getStringExtra("skuType"));
                    // Copied last, the caller's extras overwrite any key set above, including
                    // "flag" and "sdkVersionCode".
                    storeIntent.putExtras(intent.getExtras());
                    startActivityForResult(storeIntent, requestCode);
                    if (purchaseListener != null) {
                        purchaseListener.onLaunched();
                    }
                } catch (Exception ex) {
                    // Any failure from building the intent to starting the activity reports
                    // onLaunchFailed.
                    BillingUtils.log(tag, "start launch fail = " + ex.getMessage());
                    if (purchaseListener != null) {
                        purchaseListener.onLaunchFailed();
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        // Not focusable while the system UI is hidden, so the bars do not flash.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        super.onResume();
        fullScreenImmersive(getWindow().getDecorView());
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A callback is sent only for this request with the success code and non-null data;
        // otherwise the activity still finishes with normalExit true, so onDestroy reports nothing
        // either.
        if (requestCode == this.requestCode && resultCode == Constants.SUCCESS_CODE && data != null) {
            String flag = data.getStringExtra("backFlag");
            BillingUtils.log(tag, "flag = " + flag);
            BillingResult.Builder builder = BillingResult.newBuilder();
            ArrayList<Purchase> purchaseList = new ArrayList<>();
            // A flag other than "cancel" or "payment" leaves the builder untouched, so the
            // listener gets the builder's default result and an empty list.
            if (TextUtils.equals(flag, "cancel")) {
                builder.setDebugMessage("User pressed back or canceled a dialog");
                builder.setResponseCode(BillingResponseCode.USER_CANCELED);
            } else if (TextUtils.equals(flag, "payment")) {
                String purchase = data.getStringExtra("purchase");
                // A "payment" flag without a purchase string counts as PAYMENT_UNKNOWN; otherwise
                // ResponseParser adds the parsed purchase to the list.
                if (BillingUtils.anyEmpty(purchase)) {
                    builder.setDebugMessage("Payment unknown");
                    builder.setResponseCode(BillingResponseCode.PAYMENT_UNKNOWN);
                } else {
                    builder.setDebugMessage("Payment success");
                    builder.setResponseCode(BillingResponseCode.OK);
                    ResponseParser.addPurchase(purchaseList, purchase);
                }
            }

            if (purchaseListener != null) {
                purchaseListener.onPurchasesUpdated(builder.build(), purchaseList);
            }
        }

        SystemClock.sleep(100L);
        // Set before finish so onDestroy skips its fallback report.
        normalExit = true;
        finish();
    }

    @Override
    public void onDestroy() {
        BillingUtils.log(tag, "onDestroy.mNormalExit == " + normalExit);
        // Covers exits that never reached onActivityResult, such as finishing from a restored
        // state, so the listener still gets a result.
        if (!normalExit && purchaseListener != null) {
            BillingResult.Builder builder = BillingResult.newBuilder();
            builder.setDebugMessage("Payment unknown");
            builder.setResponseCode(BillingResponseCode.PAYMENT_UNKNOWN);
            purchaseListener.onPurchasesUpdated(builder.build(), Collections.emptyList());
        }
        purchaseListener = null;
        super.onDestroy();
    }
}
