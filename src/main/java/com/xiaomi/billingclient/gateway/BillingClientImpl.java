/*
 * Fronts an app-store billing service for the host app, falling back to a web (H5) route when the
 * service cannot be used. It binds to a service that exposes IBillingManager; if the bind fails or
 * throws, it switches to H5 mode and routes the same calls through JsBridge. Callers run
 * initialize first, because binding, queries and telemetry all use appContext. They then call
 * startConnection, and setup success reaches the stored BillingClientStateListener from
 * onServiceConnected or after the 300 ms H5 fallback delay. Each billing method checks isReady,
 * branches on h5Mode and returns results on the main thread through the post helpers. The shared
 * mutable state is billingService, connectionState, h5Mode and pluginVersionCode; a binder death
 * clears the connection and rebinds.
 */
package com.xiaomi.billingclient.gateway;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.xiaomi.billingclient.IBillingManager;
import com.xiaomi.billingclient.IBillingResultCallback;
import com.xiaomi.billingclient.api.AcknowledgePurchaseResponseListener;
import com.xiaomi.billingclient.api.BillingClient.BillingResponseCode;
import com.xiaomi.billingclient.api.BillingClientStateListener;
import com.xiaomi.billingclient.api.BillingFlowParams;
import com.xiaomi.billingclient.api.BillingResult;
import com.xiaomi.billingclient.api.ConsumeResponseListener;
import com.xiaomi.billingclient.api.Purchase;
import com.xiaomi.billingclient.api.PurchasesResponseListener;
import com.xiaomi.billingclient.api.PurchasesUpdatedListener;
import com.xiaomi.billingclient.api.SkuDetails;
import com.xiaomi.billingclient.api.SkuDetailsParams;
import com.xiaomi.billingclient.api.SkuDetailsResponseListener;
import com.xiaomi.billingclient.callback.ErrorCallback;
import com.xiaomi.billingclient.callback.PageCallback;
import com.xiaomi.billingclient.callback.PurchaseListener;
import com.xiaomi.billingclient.config.Constants;
import com.xiaomi.billingclient.ui.ClientPaymentWebActivity;
import com.xiaomi.billingclient.ui.ProxyBillingActivity;
import com.xiaomi.billingclient.util.BillingUtils;
import com.xiaomi.billingclient.util.DeviceUtils;
import com.xiaomi.billingclient.util.TraceReporter;
import com.xiaomi.billingclient.popup.FloatViewManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClientImpl {

    @Retention(RetentionPolicy.SOURCE)
    public @interface ConnectMode {
        int MODE_DEFAULT = 1;
        int MODE_ALTERNATE = 2;
    }

    /**
     * Thresholds compared with the pluginVersionCode the service reports. MIN_PLUGIN_VERSION
     * selects the launch path and enables the float view. For example, a plugin that reports 112
     * goes through launchPaymentFlow and gets no float view, while one that reports 113 or more
     * goes straight to startLaunchPayment.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PluginVersion {
        int MIN_PLUGIN_VERSION = 113;

        int NEW_PLUGIN_VERSION = 121;
    }

    /**
     * Minimum gap between two accepted launchBillingFlow calls, checked in isLaunchTooFast. A
     * second launch 1000 ms after the first is refused with ERROR; one 1500 ms or more later goes
     * through.
     */
    private static final long LAUNCH_INTERVAL_MS = 1500L;

    private final String tag = BillingClientImpl.class.getSimpleName();
    /**
     * Main-looper handler, so listener callbacks run on the UI thread. This includes results that
     * IBillingResultCallback stubs receive on binder threads.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Reused by createResult for every result it builds. isReady also requires it to be non-null.
     */
    private final BillingResult.Builder resultBuilder;

    private BillingClientStateListener stateListener;
    private PurchasesUpdatedListener purchasesListener;

    /**
     * Set in onServiceConnected and cleared by resetConnection. While it is null, native calls
     * return without reaching the service.
     */
    private IBillingManager billingService;

    private Context appContext;
    private String devVersionName;
    private int devVersionCode;
    /**
     * Filled in by onBinderConnected from the service and not cleared by resetConnection. It stays
     * 0 until the first connection and in pure H5 mode, which is below MIN_PLUGIN_VERSION.
     */
    private int pluginVersionCode;
    /**
     * Held weakly so the stored activity is not kept alive. It stays null until enableFloatView
     * runs, and while null every float view step is skipped.
     */
    private WeakReference<Activity> floatViewActivity;

    /**
     * Set only by the delayed task in fallbackToH5, and cleared by endConnection and
     * onBinderConnected. While true, isReady is true without a binder and billing calls go through
     * JsBridge.
     */
    private boolean h5Mode;
    /**
     * Time in ms of the last accepted launch. Starting at 0 lets the first launch pass, because
     * the current time is far more than 1500 ms past it.
     */
    private long lastLaunchTime = 0;

    /**
     * Holder idiom: INSTANCE is built when SingletonHolder is first touched, that is on the first
     * getInstance call. JVM class initialisation makes that creation thread-safe.
     */
    public static final class SingletonHolder {
        @SuppressLint("StaticFieldLeak")
        public static final BillingClientImpl INSTANCE = new BillingClientImpl();

        private SingletonHolder() {}
    }

    public static BillingClientImpl getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Runs when the service process dies. It drops the death link, clears the channel, resets the
     * connection fields and rebinds with a null listener. The stateListener stored by
     * startConnection is still set, so a successful rebind reports setup to it again through
     * onBinderConnected.
     */
    private final IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {

        @Override
        public void binderDied() {
            BillingUtils.log(tag, "DeathRecipient.binderDied");
            if (billingService != null) {
                // billingService still holds the dead proxy here, so the unlink must happen before
                // resetConnection nulls it.
                billingService.asBinder().unlinkToDeath(deathRecipient, 0);
            }
            // The channel is cleared before rebinding. bindService then sets it again to "native",
            // or fallbackToH5 sets it to "h5".
            AppConfig.getInstance().setChannel("");
            TraceReporter.reportLegacyProcess(5);
            resetConnection();
            bindService(null);
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BillingUtils.log(tag, "onServiceConnected");
            // Android calls ServiceConnection methods on the main thread. The field is set before
            // the state and before onBinderConnected, so the version query there finds a non-null
            // service.
            billingService = IBillingManager.Stub.asInterface(service);
            // 2 is the only state isReady accepts as connected, and resetConnection puts it back
            // to 0. It is set before onBinderConnected so the listener sees isReady as true during
            // onBillingSetupFinished.
            connectionState = 2;
            onBinderConnected(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            BillingUtils.log(tag, "onServiceDisconnected");
            // Only clears the fields, so isReady stays false until onServiceConnected fires again.
            // No unbind or rebind is started here.
            resetConnection();
        }
    };

    /**
     * Handed to ProxyBillingActivity as its static listener. Lifecycle steps become telemetry
     * codes 20 to 23; purchase results are recorded as 31 and passed on to the app's
     * purchasesListener, if one is set.
     */
    private final PurchaseListener proxyListener = new PurchaseListener() {

        @Override
        public void onCreated() {
            reportStat(20);
        }

        @Override
        public void onLaunching() {
            reportStat(21);
        }

        @Override
        public void onLaunched() {
            reportStat(22);
        }

        @Override
        public void onLaunchFailed() {
            reportStat(23);
        }

        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            reportStat(31);
            if (purchasesListener != null) {
                purchasesListener.onPurchasesUpdated(billingResult, purchases);
            }
        }
    };

    private BillingClientImpl() {
        resultBuilder = BillingResult.newBuilder();
        // Create the shared config early
        AppConfig.getInstance();
    }

    /**
     * Reads the host app's versionCode and versionName, which startLaunchPayment later puts in the
     * proxy intent. It looks up appContext's package, so appContext must be set first. If the
     * package is not found, the fields keep their defaults of 0 and null.
     */
    private void loadAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            if (info == null) {
                return;
            }
            devVersionCode = info.versionCode;
            devVersionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            BillingUtils.log(tag, "getDeveloperAppVersion exception :" + e.getMessage());
        }
    }

    /**
     * Volatile because it is written from ServiceConnection and binderDied but read by isReady
     * from any caller thread.
     */
    private volatile int connectionState;

    /**
     * Must run before startConnection or any query. bindService, JsBridge calls and sendJsonData
     * all use appContext, and the package name stored in AppConfig comes from here.
     */
    public void initialize(@NonNull Context context) {
        appContext = context.getApplicationContext();
        AppConfig.getInstance().setPackageName(appContext.getPackageName());
        loadAppVersion(appContext);
    }

    public void setPurchasesUpdatedListener(@NonNull PurchasesUpdatedListener listener) {
        this.purchasesListener = listener;
    }

    /**
     * Only a connection that is already ready gets an immediate posted OK. Otherwise the outcome
     * arrives later through the stored stateListener, not the argument: from onBinderConnected on
     * a native bind, or from fallbackToH5 after its delay. A repeated call replaces the stored
     * listener.
     */
    public void startConnection(@NonNull BillingClientStateListener listener) {
        BillingUtils.log(tag, "startConnection");
        stateListener = listener;
        if (isReady()) {
            mainHandler.post(() -> listener.onBillingSetupFinished(
                    createResult(BillingResponseCode.OK, "Service connection is valid. No need to reConnect")));
        } else {
            AppConfig.getInstance().setChannel("");
            TraceReporter.reportLegacyProcess(1);
            bindService(listener);
        }
    }

    public int getPluginVersionCode() {
        return pluginVersionCode;
    }

    public boolean isReady() {
        // && binds tighter than ||, so this is true in H5 mode, or when billingService and
        // resultBuilder are both non-null and connectionState is 2. For example, with h5Mode
        // false, a proxy set and state 0 it returns false.
        return isH5Mode()
                || !BillingUtils.anyNull(billingService, resultBuilder)
                && connectionState == 2;
    }

    public void endConnection() {
        // h5Mode is cleared first, so in pure H5 mode isReady becomes false and nothing is
        // unbound. In native mode the service is unbound and the fields are reset.
        h5Mode = false;
        if (!BillingUtils.anyNull(appContext, serviceConnection) && isReady()) {
            BillingUtils.log(tag, "endConnection");
            appContext.unbindService(serviceConnection);
            resetConnection();
        }
    }

    public void setScreenOrientation(int orientation) {
        if (!isReady()) {
            return;
        }
        TraceReporter.reportLegacyProcess(12);
        BillingUtils.log(tag, "setScreenOrientation");
        // In H5 mode the value is kept in the static Constants.screenOrientation for the web flow.
        // In native mode it is forwarded to the service, and a remote failure is only printed.
        if (isH5Mode()) {
            Constants.screenOrientation = orientation;
        } else if (billingService != null) {
            try {
                billingService.setScreenOrientation(orientation);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void querySkuDetailsAsync(@NonNull SkuDetailsParams skuDetailsParams,
                                                 @NonNull SkuDetailsResponseListener listener) {
        // The not-ready answer is given synchronously on the caller's thread. Every other outcome
        // is posted to the main thread.
        if (!isReady()) {
            listener.onSkuDetailsResponse(serviceUnavailableResult(), Collections.emptyList());
            return;
        }
        BillingUtils.log(tag, "querySkuDetailsAsync");
        if (isH5Mode()) {
            JsBridge.querySkuDetails(appContext,
                    skuDetailsParams.getSkuType(),
                    skuDetailsParams.getSkuList(),
                    new ErrorCallback() {
                        @Override
                        public void onErrorCode(int code, String error) {
                            BillingResult result = createResult(code, error);
                            postSkuDetailsResult(listener, result, Collections.emptyList());
                        }

                        // The success payload is parsed as SKU details and reported with code 0.
                        @Override
                        public void onSuccess(String data) {
                            BillingResult result = createResult(BillingResponseCode.OK, "query sku success");
                            postSkuDetailsResult(listener, result, ResponseParser.parseSkuDetails(data));
                        }
                    });
            return;
        }
        try {
            // The query is counted as event 6 before the subscription check, so rejected
            // subscription queries are counted too.
            reportStat(6);
            String skuType = skuDetailsParams.getSkuType();
            // Subscription SKUs are refused when BillingUtils judges pluginVersionCode as legacy.
            // In-app SKUs pass whatever the version.
            if (isSubscriptionUnsupported(skuType)) {
                BillingUtils.log(tag, "no support subscription billing");
                postSkuDetailsResult(listener, createResult(BillingResponseCode.FEATURE_NOT_SUPPORTED,
                        "Current client doesn't support subscriptions."), Collections.emptyList());
                return;
            }
            if (billingService != null) {
                // The stub's methods run on a binder thread, which is why both branches hand off
                // through postSkuDetailsResult. Success parses the JSON payload into SkuDetails;
                // an error returns the service's code and message with an empty list.
                billingService.queryProductDetails(skuType, skuDetailsParams.getSkuList(), new IBillingResultCallback.Stub() {
                    @Override
                    public void onSuccess(String data) {
                        reportStat(13);
                        BillingResult result = createResult(BillingResponseCode.OK, "query sku success");
                        postSkuDetailsResult(listener, result, ResponseParser.parseSkuDetails(data));
                    }

                    @Override
                    public void onError(int errorCode, String msg) {
                        reportStat(14);
                        BillingResult result = createResult(errorCode, msg);
                        postSkuDetailsResult(listener, result, Collections.emptyList());
                    }
                });
            } else {
                BillingUtils.log(tag, "querySkuDetails.mBillingManager is null");
            }
        } catch (RemoteException e) {
            BillingUtils.log(tag, "querySkuDetailsAsync exception :" + e.getMessage());
        }
    }

    /**
     * The returned result only says whether the flow was started. The purchase outcome arrives
     * later through purchasesListener. The checks run in order: readiness, then the launch
     * throttle, then the H5 branch, then subscription support, then the version-based path.
     */
    public BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull BillingFlowParams params) {
        if (!isReady()) {
            return serviceUnavailableResult();
        }
        BillingUtils.log(tag, "launchBillingFlow");
        SkuDetails skuDetails = params.getSkuDetails();
        // Check if the user frequently initiates payments.
        if (isLaunchTooFast()) {
            return createResult(BillingResponseCode.ERROR, "launch billing too fast, ignore this request");
        }
        // Returns OK as soon as the JsBridge request is sent. If the bridge fails, the error is
        // posted to purchasesListener with an empty list. On success, the dialog signal goes out
        // first, then ClientPaymentWebActivity starts with the returned data as payInfo.
        if (isH5Mode()) {
            JsBridge.launchBillingFlow(activity, skuDetails.getSku(),
                    params.getObfuscatedAccountId(), params.getObfuscatedProfileId(),
                    params.getWebHookUrl(), new ErrorCallback() {
                        @Override
                        public void onErrorCode(int code, String msg) {
                            postPurchasesUpdated(createResult(code, msg));
                        }

                        @Override
                        public void onSuccess(String data) {
                            showPaymentDialog();
                            // Set the H5 callback
                            ClientPaymentWebActivity.setPurchasesListener(purchasesListener);
                            Intent intent = new Intent(activity, ClientPaymentWebActivity.class);
                            intent.putExtra("payInfo", data);
                            activity.startActivity(intent);
                        }
                    });
            return createResult(BillingResponseCode.OK, "launch billing success");
        }
        if (isSubscriptionUnsupported(params.getSkuDetails().getType())) {
            return createResult(BillingResponseCode.FEATURE_NOT_SUPPORTED,
                    "Current client doesn't support subscriptions.");
        }
        // Below 113 the service is asked to build the order first, and the proxy activity receives
        // its payInfo. From 113 up, the proxy activity receives the raw parameters and no remote
        // call is made here.
        if (pluginVersionCode < PluginVersion.MIN_PLUGIN_VERSION) {
            launchPaymentFlow(activity, params);
        } else {
            startLaunchPayment(activity, params);
        }
        return createResult(BillingResponseCode.OK, "launch billing success");
    }

    /**
     * Same shape as querySkuDetailsAsync. When not ready it answers SERVICE_DISCONNECTED
     * synchronously; otherwise it posts parsed purchases on success, or an empty list with the
     * error code on failure.
     */
    public synchronized void queryPurchasesAsync(@NonNull String skuType,
                                                @NonNull PurchasesResponseListener listener) {
        if (!isReady()) {
            listener.onQueryPurchasesResponse(serviceUnavailableResult(), Collections.emptyList());
            return;
        }
        BillingUtils.log(tag, "queryPurchasesAsync = " );
        if (isH5Mode()) {
            JsBridge.queryPurchases(appContext, skuType, new ErrorCallback() {
                @Override
                public void onErrorCode(int code, String msg) {
                    BillingResult result = createResult(code, msg);
                    postPurchasesResult(listener, result, Collections.emptyList());
                }

                @Override
                public void onSuccess(String data) {
                    BillingResult result = createResult(BillingResponseCode.OK, "query purchases success");
                    postPurchasesResult(listener, result, ResponseParser.parseQueryPurchases(data));
                }
            });
            return;
        }
        try {
            // Counted as event 9 before the call. The callback adds 24 on success or 25 on error.
            reportStat(9);
            if (billingService != null) {
                billingService.queryPurchases(skuType, new IBillingResultCallback.Stub() {
                    @Override
                    public void onSuccess(String data) {
                        reportStat(24);
                        BillingResult result = createResult(BillingResponseCode.OK, "query purchases success");
                        postPurchasesResult(listener, result, ResponseParser.parseQueryPurchases(data));
                    }

                    @Override
                    public void onError(int errorCode, String msg) {
                        reportStat(25);
                        BillingResult result = createResult(errorCode, msg);
                        postPurchasesResult(listener, result, Collections.emptyList());
                    }
                });
            }
        } catch (RemoteException e) {
            BillingUtils.log(tag, "queryPurchasesAsync exception :" + e.getMessage());
        }
    }

    /**
     * Either path answers through postAcknowledgeResult on the main thread. The service's data
     * string on success is not used.
     */
    public void acknowledgePurchase(@NonNull String purchaseToken,
                                   @NonNull AcknowledgePurchaseResponseListener listener) {
        if (!isReady()) {
            listener.onAcknowledgePurchaseResponse(serviceUnavailableResult());
            return;
        }
        BillingUtils.log(tag, "acknowledgePurchase = " );
        if (isH5Mode()) {
            JsBridge.acknowledgePurchase(appContext, purchaseToken, new ErrorCallback() {
                @Override
                public void onErrorCode(int code, String msg) {
                    BillingResult result = createResult(code, msg);
                    postAcknowledgeResult(listener, result);
                }

                @Override
                public void onSuccess(String data) {
                    BillingResult result = createResult(BillingResponseCode.OK, "acknowledge purchase success");
                    postAcknowledgeResult(listener, result);
                }
            });
            return;
        }
        try {
            reportStat(10);
            if (billingService != null) {
                billingService.acknowledgePurchase(purchaseToken, new IBillingResultCallback.Stub() {
                    @Override
                    public void onSuccess(String data) {
                        reportStat(26);
                        BillingResult result = createResult(BillingResponseCode.OK, "acknowledge purchase success");
                        postAcknowledgeResult(listener, result);
                    }

                    @Override
                    public void onError(int errorCode, String msg) {
                        reportStat(27);
                        BillingResult result = createResult(errorCode, msg);
                        postAcknowledgeResult(listener, result);
                    }
                });
            }
        } catch (RemoteException e) {
            BillingUtils.log(tag, "acknowledgePurchase exception :" + e.getMessage());
        }
    }

    /**
     * On success the listener gets the token that was passed in. On an error or when not ready it
     * gets an empty string instead.
     */
    public void consumePurchase(@NonNull String purchaseToken, @NonNull ConsumeResponseListener listener) {
        if (!isReady()) {
            listener.onConsumeResponse(serviceUnavailableResult(), "");
            return;
        }
        BillingUtils.log(tag, "consumePurchase = " );
        if (isH5Mode()) {
            JsBridge.consumePurchase(appContext, purchaseToken, new ErrorCallback() {
                @Override
                public void onErrorCode(int code, String msg) {
                    BillingResult result = createResult(code, msg);
                    postConsumeResult(listener, result, "");
                }

                @Override
                public void onSuccess(String data) {
                    BillingResult result = createResult(BillingResponseCode.OK, "consume purchase success");
                    postConsumeResult(listener, result, purchaseToken);
                }
            });
            return;
        }
        try {
            reportStat(11);
            if (billingService != null) {
                billingService.consumePurchase(purchaseToken, new IBillingResultCallback.Stub() {
                    @Override
                    public void onSuccess(String data) {
                        reportStat(28);
                        BillingResult result = createResult(BillingResponseCode.OK, "consume purchase success");
                        postConsumeResult(listener, result, purchaseToken);
                    }

                    @Override
                    public void onError(int errorCode, String msg) {
                        reportStat(29);
                        BillingResult result = createResult(errorCode, msg);
                        postConsumeResult(listener, result, "");
                    }
                });
            }
        } catch (RemoteException e) {
            BillingUtils.log(tag, "consumePurchase exception :" + e.getMessage());
        }
    }

    /**
     * Enable suspended window
     * @param activity Which activity to set the floating window
     */
    public void enableFloatView(Activity activity) {
        BillingUtils.log(tag, "enableFloatView");
        // Only stores the activity. It is handed to FloatViewManager just in
        // showFloatViewIfNeeded, which runs after a binder connection. Calling this after the
        // connection is up therefore has no effect until the next connection.
        floatViewActivity = new WeakReference<>(activity);
    }

    /**
     * Dismiss all floating views
     */
    public void dismissFloatView() {
        // Nothing is dismissed when the plugin is below 113 or enableFloatView has not been
        // called.
        if (isFloatViewUnavailable()) {
            return;
        }
        FloatViewManager.getInstance().dismissAllFloatViews();
    }

    /**
     * Checks only for a bound service, not isReady. In H5 mode or before connecting it returns
     * without ever calling pageCallback. An error maps to onClose, and its code and message are
     * dropped.
     */
    public void login(@NonNull PageCallback pageCallback) {
        if (billingService == null) {
            return;
        }
        try {
            billingService.login(new IBillingResultCallback.Stub() {
                @Override
                public void onSuccess(String data) {
                    BillingUtils.log(tag, "doLogin：onSuccess");
                    pageCallback.onResult(data);
                }
                @Override
                public void onError(int errorCode, String msg) {
                    BillingUtils.log(tag, "doLogin：onFailure");
                    pageCallback.onClose();
                }
            });
        } catch (RemoteException e) {
            BillingUtils.log(tag, "login exception :" + e.getMessage());
        }
    }

    /**
     * Same contract as login: data goes to onResult, any error goes to onClose, and nothing
     * happens without a service.
     */
    public void getLoginInfo(@NonNull PageCallback pageCallback) {
        if (billingService == null) {
            return;
        }
        try {
            billingService.getLoginInfo(new IBillingResultCallback.Stub() {
                @Override
                public void onSuccess(String data) {
                    pageCallback.onResult(data);
                }

                @Override
                public void onError(int errorCode, String msg) {
                    pageCallback.onClose();
                }
            });
        } catch (RemoteException e) {
            BillingUtils.log(tag, "getLoginInfo exception :" + e.getMessage());
        }
    }

    public void startSubscriptionList(Activity activity, int reqCode, String data) {
        // Called only for its side effect of recording the chosen store package in AppConfig; the
        // returned bind intent is discarded.
        buildBindIntent();
        Intent intent = BillingUtils.createStoreIntent(Constants.SUBSCRIPTION_LIST_ACTION,
                Constants.SUBSCRIPTION_LIST_DISCOVER_ACTION);
        // If no activity resolves for the store intent, the method only logs and returns; the
        // caller gets no result for reqCode.
        if (!BillingUtils.hasActivityFor(activity, intent)) {
            BillingUtils.log(tag, "Current client doesn't support subscriptions."
                    + "PluginVersionCode = " + pluginVersionCode);
            return;
        }
        intent.putExtra("flag", "billingClient");
        Bundle bundle = new Bundle();
        bundle.putString("packageName", activity.getPackageName());
        bundle.putString("reserve_data", data);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, reqCode);
    }

    public void startSubscriptionDetail(Activity activity, int reqCode, String token, String data) {
        // An empty token stops the call before the store package is recorded or any intent is
        // built.
        if (BillingUtils.anyEmpty(token)) {
            BillingUtils.log(tag, "purchaseToken is empty");
            return;
        }
        buildBindIntent();
        Intent intent = BillingUtils.createStoreIntent(Constants.SUBSCRIPTION_DETAIL_ACTION,
                Constants.SUBSCRIPTION_DETAIL_DISCOVER_ACTION);
        if (!BillingUtils.hasActivityFor(activity, intent)) {
            BillingUtils.log(tag, "Current client doesn't support subscriptions."
                    + "PluginVersionCode = " + pluginVersionCode);
            return;
        }
        intent.putExtra("flag", "billingClient");
        Bundle bundle = new Bundle();
        bundle.putString("packageName", activity.getPackageName());
        bundle.putString("purchaseToken", token);
        bundle.putString("reserve_data", data);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, reqCode);
    }

    /**
     * The caller's callback goes straight to the service. Without a service it is never called.
     */
    public void sendNetData(String url, String path, IBillingResultCallback callback) {
        if (billingService == null) {
            return;
        }
        try {
            billingService.sendNetData(url, path, callback);
        } catch (RemoteException e) {
            BillingUtils.log(tag, "sendNetData fail = " + e.getMessage());
        }
    }

    /**
     * Adds a "uuid" key to the caller's JSONObject itself, then sends it as a string. reportStat
     * calls this for every event, so before a connection or in H5 mode only the TraceReporter code
     * is recorded.
     */
    public synchronized void sendJsonData(String eventName, JSONObject jsonObject) {
        if (billingService == null) {
            return;
        }
        try {
            jsonObject.put("uuid", DeviceUtils.getUuid(appContext));
            billingService.sendJsonData(eventName, jsonObject.toString());
        } catch (RemoteException | JSONException e) {
            BillingUtils.logDebug(tag, eventName + ": e = " + e.getMessage());
        }
    }

    /**
     * A true return from bindService only means the bind was accepted. Setup is reported later
     * from onServiceConnected, which is why the channel is set to "native" here without notifying
     * anyone. A false return or any exception switches to H5.
     */
    private void bindService(BillingClientStateListener listener) {
        try {
            Intent intent = buildBindIntent();
            boolean isSuccess = appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            if (isSuccess) {
                BillingUtils.log(tag, "bind service success");
                TraceReporter.reportLegacyProcess(4);
                AppConfig.getInstance().setChannel("native");
            } else {
                BillingUtils.log(tag, "bind service fail");
                TraceReporter.reportLegacyProcess(2);
                fallbackToH5();
            }
        } catch (Exception e) {
            TraceReporter.reportLegacyProcess(3);
            BillingUtils.log(tag, "bind service exception = " + e.getMessage());
            fallbackToH5();
        }
    }

    /**
     * Uses an explicit package because implicit service intents are rejected by bindService on
     * current Android. The store that handles the bind is recorded in AppConfig as the store
     * package.
     */
    private Intent buildBindIntent() {
        Intent intent = new Intent();
        intent.setAction(Constants.BIND_SERVICE_ACTION);
        // The store is chosen anew on every call. MIPICKS_PACKAGE is used while it is enabled;
        // otherwise DISCOVER_PACKAGE is used.
        if (BillingUtils.isApplicationEnabled(appContext, Constants.MIPICKS_PACKAGE)) {
            BillingUtils.log(tag, "bind get apps");
            intent.setPackage(Constants.MIPICKS_PACKAGE);
            AppConfig.getInstance().setStorePackage(Constants.MIPICKS_PACKAGE);
        } else {
            BillingUtils.log(tag, "bind discover");
            intent.setPackage(Constants.DISCOVER_PACKAGE);
            AppConfig.getInstance().setStorePackage(Constants.DISCOVER_PACKAGE);
        }
        return intent;
    }

    /**
     * The preload is posted first, and H5 mode turns on 300 ms later. During that gap isReady is
     * still false, so calls get SERVICE_DISCONNECTED. The setup listener hears OK only when h5Mode
     * flips.
     */
    private void fallbackToH5() {
        TraceReporter.reportLegacyProcess(4);
        AppConfig.getInstance().setChannel("h5");
        mainHandler.post(() -> JsBridge.preload(appContext));
        mainHandler.postDelayed(() -> {
            h5Mode = true;
            notifySetupFinished();
        }, 300L);
    }

    private void onBinderConnected(IBinder service) {
        BillingUtils.log(tag, "notifyDispatchMode");
        try {
            // Clears any H5 mode set by an earlier fallback, so calls go native again once the
            // binder is back.
            h5Mode = false;
            // Registers deathRecipient so that a service crash triggers reset and rebind. The
            // version query comes after it.
            service.linkToDeath(deathRecipient, 0);
            if (billingService != null) {
                pluginVersionCode = billingService.getPluginVersionCode(110);
            }
            BillingUtils.log(tag, "pluginVersion = " + pluginVersionCode);
        } catch (RemoteException e) {
            BillingUtils.log(tag, "notifyDispatchMode fail = " + e.getMessage());
        }
        // Setup is reported as OK even if the version query threw; pluginVersionCode then keeps
        // its previous value. The float view step runs next because it depends on that version.
        notifySetupFinished();
        showFloatViewIfNeeded();
        reportStat(30);
    }

    /**
     * Always reports OK. Both callers run on the main thread: onServiceConnected and the handler
     * task in fallbackToH5.
     */
    private void notifySetupFinished() {
        if (stateListener != null) {
            BillingResult result = createResult(BillingResponseCode.OK, "service bind success");
            stateListener.onBillingSetupFinished(result);
        }
    }

    private boolean isH5Mode() {
        return h5Mode;
    }

    /**
     * Leaves pluginVersionCode and h5Mode unchanged. Only the binder and the connection state are
     * cleared.
     */
    private void resetConnection() {
        billingService = null;
        connectionState = 0;
    }

    private void postSkuDetailsResult(SkuDetailsResponseListener listener, BillingResult result, List<SkuDetails> details) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(result, details);
                // Popups are shown again only after the app's listener has run, and only when the
                // plugin is at least 113, an activity was set and the manager reports float views
                // enabled.
                if (!isFloatViewUnavailable() && FloatViewManager.getInstance().isFloatViewEnabled()) {
                    FloatViewManager.getInstance().reshowPopups();
                }
            }
        });
    }

    private void postAcknowledgeResult(AcknowledgePurchaseResponseListener listener, BillingResult result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    private void postConsumeResult(ConsumeResponseListener listener, BillingResult result, String token) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(result, token);
            }
        });
    }

    private void postPurchasesResult(PurchasesResponseListener listener, BillingResult result, List<Purchase> purchases) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(result, purchases);
            }
        });
    }

    private void postPurchasesUpdated(BillingResult result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // purchasesListener is read when the task runs, so a listener set or replaced
                // before then is the one called.
                if (purchasesListener != null) {
                    purchasesListener.onPurchasesUpdated(result, Collections.emptyList());
                }
            }
        });
    }

    /**
     * Tells the app, before the payment screen starts, that a dialog is about to show, using
     * PAYMENT_SHOW_DIALOG and an empty list. Nothing is posted if no listener is registered at
     * call time.
     */
    private void showPaymentDialog() {
        BillingUtils.log(tag, "showPaymentDialog = " );
        if (purchasesListener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    BillingResult result = createResult(BillingResponseCode.PAYMENT_SHOW_DIALOG, "show payment dialog");
                    purchasesListener.onPurchasesUpdated(result, Collections.emptyList());
                }
            });
        }
    }

    /**
     * Path for plugins at 113 or above. The static proxy listener is set before the activity
     * starts. The old token and replace mode are added only when SubscriptionUpdateParams is
     * present, and the host version fields come from loadAppVersion.
     */
    private void startLaunchPayment(Activity activity, BillingFlowParams params) {
        BillingUtils.log(tag, "startLaunchPayment = " );
        reportPaymentStart(activity);
        showPaymentDialog();
        ProxyBillingActivity.setPurchaseListener(proxyListener);
        Intent intent = new Intent(activity, ProxyBillingActivity.class);
        intent.putExtra("packageName", activity.getPackageName());
        intent.putExtra("skuType", params.getSkuDetails().getType());
        Bundle bundle = new Bundle();
        bundle.putString("devVersionName", devVersionName);
        bundle.putInt("devVersionCode", devVersionCode);
        bundle.putString("sku", params.getSkuDetails().getSku());
        if (params.getSubscriptionUpdateParams() != null) {
            bundle.putString("oldPurchaseToken", params.getSubscriptionUpdateParams().getOldPurchaseToken());
            bundle.putInt("subscriptionReplaceMode", params.getSubscriptionUpdateParams().getSubscriptionReplacementMode());
        }
        bundle.putBoolean("isOfferPersonalized", params.isOfferPersonalized());
        bundle.putString("offerToken", params.getOfferToken());
        bundle.putString("obfuscatedAccountId", params.getObfuscatedAccountId());
        bundle.putString("obfuscatedProfileId", params.getObfuscatedProfileId());
        bundle.putString("webhook", params.getWebHookUrl());
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * Path for plugins below 113. The webhook URL is set on the service before the purchase
     * request. On success the service's data becomes payInfo for ProxyBillingActivity; on error
     * the code goes to purchasesListener. A RemoteException records only event 17, and the app
     * gets no callback.
     */
    private void launchPaymentFlow(Activity activity, BillingFlowParams params) {
        BillingUtils.log(tag, "launchPaymentFlow = " );
        try {
            reportStat(7);
            if (billingService == null) {
                return;
            }
            billingService.setWebHookUrl(params.getWebHookUrl());
            billingService.launchPurchaseFlow(params.getSkuDetails().getSku(), params.getObfuscatedAccountId(),
                    params.getObfuscatedProfileId(), new IBillingResultCallback.Stub() {
                        @Override
                        public void onSuccess(String data) {
                            showPaymentDialog();
                            reportStat(15);
                            reportPaymentStart(activity);
                            ProxyBillingActivity.setPurchaseListener(proxyListener);
                            Intent intent = new Intent(activity, ProxyBillingActivity.class);
                            intent.putExtra("packageName", activity.getPackageName());
                            intent.putExtra("payInfo", data);
                            activity.startActivity(intent);
                        }

                        @Override
                        public void onError(int errorCode, String msg) {
                            reportStat(16);
                            postPurchasesUpdated(createResult(errorCode, msg));
                        }
                    });
        } catch (RemoteException e) {
            reportStat(17);
        }
    }

    /**
     * lastLaunchTime moves only when a launch is accepted, so refused calls do not stretch the
     * window. For example, calls at 0, 1000 and 1600 ms: the one at 1000 gives 1000 < 1500 and is
     * refused, while the one at 1600 gives 1600 ≥ 1500 and is accepted.
     */
    private boolean isLaunchTooFast() {
        long launchTime = System.currentTimeMillis();
        long interval = launchTime - lastLaunchTime;
        BillingUtils.log(tag, "launchBillingFlow.interval = " + interval);
        if (interval < LAUNCH_INTERVAL_MS) {
            return true;
        } else {
            lastLaunchTime = launchTime;
            return false;
        }
    }

    /**
     * Always records event 8, then 18 if the app is in the foreground or 19 if it is not.
     */
    private void reportPaymentStart(Activity activity) {
        reportStat(8);
        if (DeviceUtils.isAppInForeground(activity.getApplicationContext())) {
            BillingUtils.log(tag, "start payment is foreground");
            reportStat(18);
        } else {
            BillingUtils.log(tag, "start payment is background");
            reportStat(19);
        }
    }

    private BillingResult createResult(int code, String msg) {
        return resultBuilder.setResponseCode(code).setDebugMessage(msg).build();
    }

    private BillingResult serviceUnavailableResult() {
        return createResult(BillingResponseCode.SERVICE_DISCONNECTED,
                "Service is unavailable, connect to service first");
    }

    private void showFloatViewIfNeeded() {
        if (isFloatViewUnavailable()) {
            return;
        }
        FloatViewManager.getInstance().setActivity(floatViewActivity);
    }

    /**
     * A WeakReference whose activity has been collected still counts as available here. Only a
     * missing reference or a plugin below 113 blocks the float view.
     */
    private boolean isFloatViewUnavailable() {
        return pluginVersionCode < PluginVersion.MIN_PLUGIN_VERSION || floatViewActivity == null;
    }

    private boolean isSubscriptionUnsupported(String skuType) {
        return BillingUtils.isSubscriptionType(skuType) && BillingUtils.isLegacyVersion(pluginVersionCode);
    }

    /**
     * Each event goes two ways: as JSON through sendJsonData, which needs a bound service, and as
     * a legacy code through TraceReporter, which runs either way.
     */
    private void reportStat(int eventCode) {
        sendJsonData("cashier_process", TraceReporter.buildPayload(eventCode));
        TraceReporter.reportLegacyProcess(eventCode);
    }
}
