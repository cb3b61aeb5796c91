/*
 * Public billing API in which every method forwards to the process-wide BillingClientImpl
 * singleton, so the client object holds no state and every client built here talks to the same
 * object. newBuilder initializes that singleton with the context before a Builder exists. build
 * then hands the chosen PurchasesUpdatedListener to it, so the listener is in place before
 * startConnection or any query is called. The nested annotations only gather constants: response
 * codes, SKU type strings passed to queries, and orientation values for setScreenOrientation.
 * enableFloatView also ties the floating view's lifetime to one activity through application
 * lifecycle callbacks.
 */
package com.xiaomi.billingclient.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.annotation.IntegerRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.xiaomi.billingclient.popup.FloatViewManager;
import com.xiaomi.billingclient.gateway.BillingClientImpl;
import com.xiaomi.billingclient.util.BillingUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * BillingClient
 */
public class BillingClient {

    /**
     * Source-retained, so it exists only for lint and readers, and at runtime these are plain
     * ints. 0 means success, positive values report other outcomes of a request, and negative
     * values report connection, support, timeout and network problems.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int PAYMENT_UNKNOWN = 9;
        int PAYMENT_SHOW_DIALOG = 10;
        int SERVICE_DISCONNECTED = -1;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_TIMEOUT = -3;
        int NET_NOT_WORK = -4;
    }

    /**
     * The same three strings as Constants.SKU_TYPE_INAPP, SKU_TYPE_SUBS and SKU_TYPE_ALL; keep
     * both sets in step if one changes.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        @NonNull
        String INAPP = "inapp";
        @NonNull
        String SUBS = "subs";
        @NonNull
        String ALL = "all";
    }

    /**
     * Aliases of the platform ActivityInfo orientation constants, so the value passed to
     * setScreenOrientation is an ordinary screen orientation code.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface OrientationType {
        int LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        int PORTRAIT = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /**
     * Initializes the singleton with the context on every call, before any client exists; the
     * returned Builder carries only the listener.
     */
    public static Builder newBuilder(@NonNull Context context) {
        BillingClientImpl.getInstance().initialize(context);
        return new Builder();
    }

    public static final class Builder {

        /**
         * Stays null unless setListener is called, and build passes it on as it is.
         */
        private PurchasesUpdatedListener purchasesUpdatedListener;

        private Builder() {

        }

        /**
         * 支付后的回调接口
         */
        public Builder setListener(@NonNull PurchasesUpdatedListener purchasesUpdatedListener) {
            this.purchasesUpdatedListener = purchasesUpdatedListener;
            return this;
        }

        /**
         * 创建 BillingClient 实例对象
         */
        public BillingClient build() {
            return new BillingClient(this);
        }
    }


    /**
     * Replaces whatever listener the singleton held, so the most recently built client decides
     * where purchase updates go.
     */
    private BillingClient(Builder builder) {
        BillingClientImpl.getInstance().setPurchasesUpdatedListener(builder.purchasesUpdatedListener);
    }

    /**
     * 设置横竖屏
     *
     * @param orientation 屏幕方向，见 OrientationType
     */
    public void setScreenOrientation(@IntegerRes int orientation) {
        BillingClientImpl.getInstance().setScreenOrientation(orientation);
    }

    /**
     * 建立 BillingClient 和 IAP SDK 服务的连接
     */
    public void startConnection(@NonNull BillingClientStateListener billingClientStateListener) {
        BillingClientImpl.getInstance().startConnection(billingClientStateListener);
    }

    /**
     * 返回 IAP SDK 服务连接的状态
     */
    public boolean isReady() {
        return BillingClientImpl.getInstance().isReady();
    }

    /**
     * 关闭 BillingClient 和 IAP SDK 服务的连接
     */
    public void endConnection() {
        BillingClientImpl.getInstance().endConnection();
    }

    /**
     * 查询商品信息
     */
    public void querySkuDetailsAsync(@NonNull SkuDetailsParams params, @NonNull SkuDetailsResponseListener listener) {
        BillingClientImpl.getInstance().querySkuDetailsAsync(params, listener);
    }

    /**
     * 启动支付流程
     */
    public BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull BillingFlowParams params) {
        // The only operation here that returns a result directly; the others report through their
        // listener.
        return BillingClientImpl.getInstance().launchBillingFlow(activity, params);
    }

    /**
     * 查询订单
     */
    public void queryPurchasesAsync(@NonNull @SkuType String skuType, @NonNull PurchasesResponseListener listener) {
        BillingClientImpl.getInstance().queryPurchasesAsync(skuType, listener);
    }

    /**
     * 主动确认购买信息
     */
    public void acknowledgePurchase(@NonNull String purchaseToken, @NonNull AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener) {
        BillingClientImpl.getInstance().acknowledgePurchase(purchaseToken, acknowledgePurchaseResponseListener);
    }

    /**
     * 消耗商品
     */
    public void consumeAsync(@NonNull String purchaseToken, @NonNull ConsumeResponseListener consumeResponseListener) {
        BillingClientImpl.getInstance().consumePurchase(purchaseToken, consumeResponseListener);
    }

    /**
     * 显示浮窗
     */
    public void enableFloatView(@NonNull Activity activity) {

        // Kept in a separate local because the callback parameters are also named activity and
        // would shadow it; the identity checks below compare against this one.
        Activity floatActivity = activity;

        // Registered on the Application, so it receives events for every activity, and the checks
        // filter for the one passed in. Each call to this method registers one more callback.
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {

            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                BillingUtils.log("BillingClient", "onActivityResumed");
                // When this activity resumes, it is passed again to the float view manager's
                // onConfigurationChanged.
                if (floatActivity == activity) {
                    FloatViewManager.getInstance().onConfigurationChanged(floatActivity);
                }
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {

            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                BillingUtils.log("BillingClient", "onActivityDestroyed");
                // Dismisses the float view and removes this callback, so the Application no longer
                // references the destroyed activity through it.
                if (activity == floatActivity) {
                    dismissFloatView();

                    //从应用中移除生命周期监听
                    floatActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }
        });

        // Runs after registration, so the destroy hook is already in place when the view appears.
        BillingClientImpl.getInstance().enableFloatView(activity);

    }

    /**
     * 隐藏浮窗
     */
    public void dismissFloatView() {
        BillingClientImpl.getInstance().dismissFloatView();
    }

    /**
     * 跳转至订阅列表
     */
    public void linkedSubsList(@NonNull Activity activity, @IntegerRes int requestCode, String skuId) {
        BillingClientImpl.getInstance().startSubscriptionList(activity, requestCode, skuId);
    }

    /**
     * 跳转至订阅详情
     */
    public void linkedSubsDetail(@NonNull Activity activity, @IntegerRes int requestCode,
                                 @NonNull String sku, String purchaseToken) {
        // Passes purchaseToken before sku, the reverse of this method's parameter order; keep that
        // order when editing either signature.
        BillingClientImpl.getInstance().startSubscriptionDetail(activity, requestCode, purchaseToken, sku);
    }


}
