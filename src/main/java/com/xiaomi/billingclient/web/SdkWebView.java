/*
 * A BaseWebView whose attribute-taking constructors swap in an ExternalLinkWebViewClient built
 * from the context and null; the one-argument constructor delegates to the two-argument one. This
 * replaces the base client, including its main-frame error dismissal.
 */
package com.xiaomi.billingclient.web;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.xiaomi.billingclient.webclient.ExternalLinkWebViewClient;

public class SdkWebView extends BaseWebView {
    public SdkWebView(@NonNull Context context) {
        this(context, null);
    }

    public SdkWebView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.setViewClient(new ExternalLinkWebViewClient(context, null));
    }

    public SdkWebView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setViewClient(new ExternalLinkWebViewClient(context, null));
    }
}
