package com.xiaomi.billingclient.utils;

import android.content.Context;

import com.xiaomi.billingclient.util.BillingUtils;

/**
 * Helpers for the scripts the SDK runs in its pages.
 */
public class WebViewUtils {

    private static final String TAG = "WebViewUtils";

    /**
     * Logs a script handed to a page, in staging and preview builds only.
     */
    public static void logScript(Context context, String script) {
        BillingUtils.logDebug(TAG, context.getPackageName() + " run " + script);
    }
}
