package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.RemoteException;

import com.xiaomi.billingclient.IBillingManager;
import com.xiaomi.billingclient.IBillingResultCallback;
import com.xiaomi.billingclient.config.Constants;
import com.xiaomi.billingclient.ui.ProxyBillingActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN, not part of the library: a plain stand-in for the store app, whose billing service
 * can't be had here. Under Robolectric it installs the store package, resolves the store's screens
 * and hands this IBillingManager binder to bindService. It answers each call as the client's call
 * site expects, from StandInCatalog; its payment screen answers unpaid ("cancel") unless a test's
 * own call to StandInCatalog.setPaid(true) says otherwise.
 */
public class StandInStore extends IBillingManager.Stub {

    public static final String PACKAGE = Constants.MIPICKS_PACKAGE;
    private static final String[] SCREEN_ACTIONS = {
            Constants.PAYMENT_ACTION, Constants.PAY_METHOD_ACTION, Constants.ORDERS_LIST_ACTION,
            Constants.SUBSCRIPTION_LIST_ACTION, Constants.SUBSCRIPTION_DETAIL_ACTION, Constants.FEEDBACK_ACTION};

    public int pluginVersion = 121;
    public int orientation;
    public String webhook;
    public String floatViewConfig;
    public String account;
    public final List<String> events = new ArrayList<>();

    /**
     * Installs the store with its screens and its billing service.
     */
    public static StandInStore install(Application application) {
        StandInCatalog.reset(application.getPackageName());
        ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = PACKAGE;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = PACKAGE;
        packageManager.installPackage(packageInfo);
        for (String action : SCREEN_ACTIONS) {
            ComponentName screen = new ComponentName(PACKAGE, action);
            packageManager.addActivityIfNotPresent(screen);
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            packageManager.addIntentFilterForActivity(screen, filter);
        }
        StandInStore store = new StandInStore();
        Intent bind = new Intent(Constants.BIND_SERVICE_ACTION).setPackage(PACKAGE);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(PACKAGE, "BillingService"), store);
        return store;
    }

    /**
     * No store on the device: its billing service can't be bound.
     */
    public static void declareAbsent(Application application) {
        StandInCatalog.reset(application.getPackageName());
        shadowOf(application).declareActionUnbindable(Constants.BIND_SERVICE_ACTION);
    }

    /**
     * Plays the payment: starts the ProxyBillingActivity that host launched, answers the store
     * screen it opens, and ends it. Returns the store screen's intent.
     */
    public static Intent runPaymentScreen(Activity host) throws JSONException {
        Intent proxyIntent = shadowOf(host).getNextStartedActivity();
        ActivityController<ProxyBillingActivity> controller =
                Robolectric.buildActivity(ProxyBillingActivity.class, proxyIntent).setup();
        ShadowActivity proxy = shadowOf(controller.get());
        Intent screen = proxy.getNextStartedActivityForResult().intent;
        String payInfo = screen.getStringExtra(Constants.KEY_PAY_INFO);
        JSONObject order = payInfo != null ? new JSONObject(payInfo)
                : StandInCatalog.openOrder(screen.getStringExtra(Constants.KEY_SKU));
        JSONObject purchase = order == null ? null : StandInCatalog.pay(order.getString("orderId"));
        Intent answer = new Intent();
        if (purchase == null) {
            answer.putExtra("backFlag", "cancel");
        } else {
            answer.putExtra("backFlag", "payment");
            answer.putExtra("purchase", purchase.toString());
        }
        proxy.receiveResult(screen, 200, answer);
        controller.pause().stop().destroy();
        return screen;
    }

    @Override
    public int getPluginVersionCode(int sdkVersionCode) {
        return pluginVersion;
    }

    @Override
    public void setScreenOrientation(int orientation) {
        this.orientation = orientation;
    }

    @Override
    public void queryProductDetails(String skuType, List<String> skuList, IBillingResultCallback callback)
            throws RemoteException {
        try {
            callback.onSuccess(StandInCatalog.skuDetails(skuType, skuList).toString());
        } catch (JSONException e) {
            callback.onError(6, e.getMessage());
        }
    }

    @Override
    public void setWebHookUrl(String webhook) {
        this.webhook = webhook;
    }

    @Override
    public void launchPurchaseFlow(String sku, String obfuscatedAccountId, String obfuscatedProfileId,
                                   IBillingResultCallback callback) throws RemoteException {
        try {
            JSONObject payInfo = StandInCatalog.openOrder(sku);
            if (payInfo == null) {
                callback.onError(4, "Item unavailable");
            } else {
                callback.onSuccess(payInfo.toString());
            }
        } catch (JSONException e) {
            callback.onError(6, e.getMessage());
        }
    }

    @Override
    public void queryPurchases(String skuType, IBillingResultCallback callback) throws RemoteException {
        try {
            callback.onSuccess(StandInCatalog.purchases(skuType, null).toString());
        } catch (JSONException e) {
            callback.onError(6, e.getMessage());
        }
    }

    @Override
    public void acknowledgePurchase(String purchaseToken, IBillingResultCallback callback) throws RemoteException {
        try {
            answer(callback, StandInCatalog.acknowledge(purchaseToken));
        } catch (JSONException e) {
            callback.onError(6, e.getMessage());
        }
    }

    @Override
    public void consumePurchase(String purchaseToken, IBillingResultCallback callback) throws RemoteException {
        answer(callback, StandInCatalog.consume(purchaseToken));
    }

    @Override
    public void login(IBillingResultCallback callback) throws RemoteException {
        answerAccount(callback);
    }

    @Override
    public void getLoginInfo(IBillingResultCallback callback) throws RemoteException {
        answerAccount(callback);
    }

    @Override
    public void sendNetData(String url, String path, IBillingResultCallback callback) throws RemoteException {
        if (Constants.LOAD_CONFIG_PATH.equals(path) && floatViewConfig != null) {
            callback.onSuccess(floatViewConfig);
        } else {
            callback.onError(6, "nothing served at " + path);
        }
    }

    @Override
    public void sendJsonData(String eventName, String json) {
        events.add(eventName);
    }

    private void answerAccount(IBillingResultCallback callback) throws RemoteException {
        if (account == null) {
            callback.onError(6, "not logged in");
        } else {
            callback.onSuccess(account);
        }
    }

    private static void answer(IBillingResultCallback callback, int code) throws RemoteException {
        if (code == 0) {
            callback.onSuccess("{}");
        } else {
            callback.onError(code, "Item not owned");
        }
    }
}
