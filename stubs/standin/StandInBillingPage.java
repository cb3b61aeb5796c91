package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.xiaomi.billingclient.config.Constants;
import com.xiaomi.billingclient.ui.ClientPaymentWebActivity;
import com.xiaomi.billingclient.web.SdkWebBridgeJS;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN, not part of the library: Robolectric's WebView runs no page, and the web billing page
 * is a billing service's. This WebView shadow, registered by the tests and the example, plays that
 * page: loading Constants.MESSAGE_URL makes it call IapJsKit.onPageReady; each
 * javascript:window.X(arg) it answers through IapJsKit.onResult from StandInCatalog. Its answer to
 * a launch names a cashier page; the cashier pays the order only when a test's own call set
 * StandInCatalog.setPaid(true), and answers one second after it is shown.
 */
@Implements(WebView.class)
public class StandInBillingPage extends ShadowWebView {

    public static final String CASHIER_URL = "https://cashier.standin.invalid/pay?orderId=";
    private static final Pattern CALL = Pattern.compile("javascript:window\\.(\\w+)\\((.*)\\)");
    private static boolean unreachable;
    private static boolean brokenImage;
    /**
     * The last javascript: call the page answered, for tests to read.
     */
    public static String lastCall;

    /**
     * While set, the billing page fails to load.
     */
    public static void setUnreachable(boolean isUnreachable) {
        unreachable = isUnreachable;
    }

    /**
     * While set, an image on the billing page fails to load; the page itself works.
     */
    public static void setBrokenImage(boolean isBroken) {
        brokenImage = isBroken;
    }

    /**
     * Starts the ClientPaymentWebActivity that host launched and lets its cashier answer.
     */
    public static ActivityController<ClientPaymentWebActivity> runCashier(Activity host) {
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(ClientPaymentWebActivity.class, intent).setup();
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        SdkWebBridgeJS bridge = (SdkWebBridgeJS) getJavascriptInterface("IapJsKit");
        if (bridge == null) {
            return;
        }
        try {
            if (url.equals(Constants.MESSAGE_URL)) {
                if (unreachable) {
                    failLoad(url, true);
                } else {
                    if (brokenImage) {
                        failLoad(url + "/logo.png", false);
                    }
                    bridge.onPageReady();
                }
            } else if (url.startsWith(CASHIER_URL)) {
                JSONObject purchase = StandInCatalog.pay(url.substring(CASHIER_URL.length()));
                String result = purchase == null ? answer(1, "User canceled", null) : answer(0, "", purchase);
                new Handler(Looper.getMainLooper()).postDelayed(() -> bridge.onResult(result), 1000);
            } else {
                Matcher call = CALL.matcher(url);
                if (call.matches()) {
                    String arg = (String) new JSONTokener(call.group(2)).nextValue();
                    lastCall = call.group(1) + "(" + arg + ")";
                    bridge.onResult(run(call.group(1), arg));
                }
            }
        } catch (JSONException e) {
            bridge.onPageError();
        }
    }

    private String run(String function, String arg) throws JSONException {
        switch (function) {
            case "querySkuList": {
                JSONObject query = new JSONObject(arg);
                return answer(0, "", StandInCatalog.skuDetails(query.getString("skuType"),
                        StandInCatalog.ids(query.getJSONArray("skuList"))));
            }
            case "launchBillingFlow": {
                JSONObject order = StandInCatalog.openOrder(new JSONObject(arg).getString("sku"));
                if (order == null) {
                    return answer(4, "Item unavailable", null);
                }
                return answer(0, "", order.put(Constants.KEY_URL, CASHIER_URL + order.getString("orderId")));
            }
            case "queryPurchases": {
                JSONObject query = new JSONObject(arg);
                return answer(0, "", StandInCatalog.purchases(query.getString("skuType"),
                        StandInCatalog.ids(query.getJSONArray("orderList"))));
            }
            case "acknowledgePurchase":
                return answerCode(StandInCatalog.acknowledge(arg));
            case "consumePurchase":
                return answerCode(StandInCatalog.consume(arg));
            default:
                return answer(5, "no such function " + function, null);
        }
    }

    private static String answerCode(int code) throws JSONException {
        return answer(code, code == 0 ? "" : "Item not owned", new JSONObject());
    }

    private static String answer(int code, String desc, JSONObject data) throws JSONException {
        return new JSONObject().put("code", code).put("desc", desc).putOpt("data", data).toString();
    }

    private void failLoad(String url, boolean mainFrame) {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        getWebViewClient().onReceivedError(null, request, error);
    }
}
