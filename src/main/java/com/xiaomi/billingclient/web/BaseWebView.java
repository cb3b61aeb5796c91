/*
 * A WebView set up for billing pages. It is transparent and uses JavaScript with a bridge object
 * exposed to the page. Its cache and file access are off, and its user agent is tagged. Two
 * callbacks link it to the host: a load listener whose onDismiss fires on a main-frame load error
 * or on notifyLoadError, and an H5 callback that receives results parsed by sendResultToH5. After
 * sending, sendResultToH5 queues destroy, which detaches the view and blanks it before the WebView
 * teardown.
 */
package com.xiaomi.billingclient.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.xiaomi.billingclient.callback.ActionCallback;
import com.xiaomi.billingclient.callback.ErrorCallback;
import com.xiaomi.billingclient.callback.UrlCallback;
import com.xiaomi.billingclient.config.Constants;
import com.xiaomi.billingclient.gateway.ResponseParser;
import com.xiaomi.billingclient.util.BillingUtils;

import org.json.JSONException;

public class BaseWebView extends WebView {
    /**
     * Name under which page scripts reach the SdkWebBridgeJS instance.
     */
    private static final String jsInterfaceName = "IapJsKit";
    /**
     * The contains check keeps this suffix from being appended twice.
     */
    private static final String userAgentSuffix = "/iapPay";
    private ErrorCallback h5Callback;
    private ActionCallback webViewLoadListener;

    public BaseWebView(@NonNull Context context) {
        super(context);
        this.setupWebView(context);
    }

    public BaseWebView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.setupWebView(context);
    }

    public BaseWebView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setupWebView(context);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(Context context) {
        // Transparent, so the host background shows through.
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // This is a static WebView call, so the Constants.DEBUG_ENABLED setting applies to every
        // WebView in the app process.
        setWebContentsDebuggingEnabled(Constants.DEBUG_ENABLED);

        WebSettings ws = this.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setSupportZoom(true);
        ws.setBuiltInZoomControls(true);
        ws.setDisplayZoomControls(false);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(false);
        // Pages are always fetched from the network.
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // Fixed at 100 percent so the system font scale does not resize page text.
        ws.setTextZoom(100);

        String ua = ws.getUserAgentString();
        if (!ua.contains(userAgentSuffix)) {
            ws.setUserAgentString(ua + userAgentSuffix);
        }

        this.addJavascriptInterface(new SdkWebBridgeJS(this), jsInterfaceName);
        // A later setViewClient call replaces this client, as SdkWebView does, and this error
        // handling then no longer applies.
        this.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                BillingUtils.log("BaseWebView", "onReceivedError");
                // A failed sub-resource, such as an image, leaves the page itself working.
                if (request.isForMainFrame() && BaseWebView.getWebViewLoadListener(BaseWebView.this) != null) {
                    BaseWebView.getWebViewLoadListener(BaseWebView.this).onDismiss();
                }

            }
        });
        this.setWebChromeClient(new WebChromeClient() {
            // Returning true marks every console message as handled, so none reaches the default
            // console log.
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return true;
            }
        });
    }

    /**
     * Static accessor used by the anonymous client above; returns null until
     * setWebViewLoadListener is called.
     */
    public static ActionCallback getWebViewLoadListener(BaseWebView baseWebView) {
        return baseWebView.webViewLoadListener;
    }

    public void evaluateJs(String script, UrlCallback callback) {
        // The script's result string is passed to the callback's onUrl when evaluation completes.
        this.evaluateJavascript(script, callback::onUrl);
    }

    public void setViewClient(WebViewClient webViewClient) {
        this.setWebViewClient(webViewClient);
    }

    public void setH5ToCallBack(ErrorCallback h5Callback) {
        this.h5Callback = h5Callback;
    }

    public void setWebViewLoadListener(ActionCallback webViewLoadListener) {
        this.webViewLoadListener = webViewLoadListener;
    }

    public void notifyLoadError() {
        if (this.webViewLoadListener != null) {
            this.webViewLoadListener.onDismiss();
        }

    }

    /**
     * Without an H5 callback the result is dropped, and a JSON parse failure is only printed. In
     * every case the view is destroyed afterward.
     */
    public void sendResultToH5(String result) {
        if (this.h5Callback != null) {
            try {
                ResponseParser.dispatchResponse(result, this.h5Callback);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Posting runs destroy later from the view's message queue instead of inside this call.
        this.post(this::destroy);
    }

    @Override
    public void destroy() {
        // Detaching first stops the parent from keeping a destroyed WebView in its hierarchy.
        ViewParent parent = this.getParent();
        if (parent != null) {
            ViewGroup parentView = (ViewGroup) parent;
            parentView.removeView(this);
        }

        this.setOnTouchListener(null);
        this.stopLoading();
        this.getSettings().setJavaScriptEnabled(false);
        this.clearHistory();
        // Loading a blank page clears the shown content before the native teardown.
        this.loadUrl("about:blank");
        this.removeAllViews();

        // Teardown exceptions are printed, not rethrown, so destroy always returns.
        try {
            super.destroy();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }
}
