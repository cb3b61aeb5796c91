/*
 * Lets a page inside a BaseWebView report that it is ready, failed or has a result, ask for a
 * login, and open store screens. Every method that touches views posts its work to a Handler on
 * the main looper, because the page calls in on the JavaScript bridge thread. onResult and the two
 * login calls run on the calling thread. login and getLoginInfo share the loginPending flag:
 * startLogin sets it, and only the static finishLogin clears it. Static accessors expose the
 * handler, the view and an application context that each new bridge overwrites.
 */
package com.xiaomi.billingclient.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.xiaomi.billingclient.callback.ActionCallback;
import com.xiaomi.billingclient.gateway.BillingClientImpl;
import com.xiaomi.billingclient.popup.FloatViewManager;

/**
 * The object a BaseWebView registers as IapJsKit: what its pages can reach. Pages call it on the
 * JavaScript bridge thread, so anything that touches views is posted to the main thread.
 */
public class SdkWebBridgeJS {

    /**
     * Holds the application context rather than the view's own context, so the static field does
     * not keep an activity alive. Each constructed bridge replaces it.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    private final BaseWebView webView;
    /**
     * Runnables posted here run on the main thread, whatever thread the page called from.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One login at a time: set while a login or login-info request waits for the service.
     */
    private boolean loginPending;

    public SdkWebBridgeJS(BaseWebView webView) {
        this.webView = webView;
        // This overwrites the value that any earlier bridge stored, so getContext returns the
        // context of the most recently built bridge.
        appContext = webView.getContext().getApplicationContext();
    }

    /**
     * The page has loaded and can take calls.
     */
    @JavascriptInterface
    public void onPageReady() {
        // The listener is looked up when the runnable runs, not when the page calls. If it is
        // null, the signal is dropped.
        handler.post(() -> {
            ActionCallback listener = BaseWebView.getWebViewLoadListener(webView);
            if (listener != null) {
                listener.onShow();
            }
        });
    }

    /**
     * The page could not load what it needs.
     */
    @JavascriptInterface
    public void onPageError() {
        // notifyLoadError runs on the main thread, like the other view work.
        handler.post(webView::notifyLoadError);
    }

    /**
     * The page's answer, {"code":..,"data":{..},"desc":".."}.
     */
    @JavascriptInterface
    public void onResult(String result) {
        // Not posted: sendResultToH5 runs on the bridge thread that delivered the result.
        webView.sendResultToH5(result);
    }

    @JavascriptInterface
    public void login() {
        // If a login or login-info request is already pending, this call returns without any
        // answer to the page.
        if (!startLogin()) {
            return;
        }
        // The callback gets this bridge. FloatViewTest sees the answer arrive in the page as a
        // javascript:window.loginResult(...) URL.
        BillingClientImpl.getInstance().login(new LoginCallback(this));
    }

    @JavascriptInterface
    public void getLoginInfo() {
        if (!startLogin()) {
            return;
        }
        BillingClientImpl.getInstance().getLoginInfo(new LoginCallback(this));
    }

    /**
     * Checks and sets the flag under this bridge's lock, so two bridge-thread calls cannot both
     * pass. For example, login and then getLoginInfo before any finishLogin: the first returns
     * true and the second returns false.
     */
    private synchronized boolean startLogin() {
        if (loginPending) {
            return false;
        }
        loginPending = true;
        return true;
    }

    @JavascriptInterface
    public void openOrdersList(String userId) {
        // Each open call is posted, because FloatViewManager shows views. userId is passed on
        // unchanged.
        handler.post(() -> FloatViewManager.getInstance().openOrdersList(userId));
    }

    @JavascriptInterface
    public void openPaymentMethod(String userId) {
        handler.post(() -> FloatViewManager.getInstance().openPaymentMethod(userId));
    }

    @JavascriptInterface
    public void openSubscriptionList(String userId) {
        handler.post(() -> FloatViewManager.getInstance().openSubscriptionList(userId));
    }

    @JavascriptInterface
    public void openFeedback(String userId) {
        handler.post(() -> FloatViewManager.getInstance().openFeedback(userId));
    }

    @JavascriptInterface
    public void dismissPopup(String msg) {
        handler.post(() -> FloatViewManager.getInstance().dismissPopup(msg));
    }

    @JavascriptInterface
    public void openWebPage(String url) {
        handler.post(() -> FloatViewManager.getInstance().openWebPage(url));
    }

    /**
     * The accessors are static and take the bridge as an argument; they give out the bridge's own
     * handler and view.
     */
    public static Handler getHandler(SdkWebBridgeJS bridge) {
        return bridge.handler;
    }

    /**
     * Until this runs, every later login or getLoginInfo call on this bridge is dropped by
     * startLogin.
     */
    public static synchronized void finishLogin(SdkWebBridgeJS bridge) {
        bridge.loginPending = false;
    }

    public static BaseWebView getWebView(SdkWebBridgeJS bridge) {
        return bridge.webView;
    }

    /**
     * Returns null until the first bridge is constructed.
     */
    public static Context getContext() {
        return appContext;
    }
}
