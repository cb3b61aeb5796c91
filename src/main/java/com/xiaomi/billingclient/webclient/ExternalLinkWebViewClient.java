package com.xiaomi.billingclient.webclient;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.xiaomi.billingclient.callback.UrlCallback;
import com.xiaomi.billingclient.util.BillingUtils;

/**
 * Keeps http and https links in the view and hands any other scheme (market:, intent:, mailto:)
 * to the activity that handles it.
 */
public class ExternalLinkWebViewClient extends WebViewClient {

    private final Context context;
    private final UrlCallback externalLinkCallback;

    /**
     * externalLinkCallback, when given, is told each link handed out of the view.
     */
    public ExternalLinkWebViewClient(Context context, UrlCallback externalLinkCallback) {
        this.context = context;
        this.externalLinkCallback = externalLinkCallback;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            if (externalLinkCallback != null) {
                externalLinkCallback.onUrl(uri.toString());
            }
        } catch (ActivityNotFoundException e) {
            BillingUtils.log("ExternalLinkWebViewClient", "no activity for " + uri);
        }
        return true;
    }
}
