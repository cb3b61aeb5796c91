/*
 * Reports a login page's outcome to the bridge's web page. A result or a close each posts a
 * runnable to the bridge's handler, then ends the login.
 */
package com.xiaomi.billingclient.web;

import com.xiaomi.billingclient.callback.PageCallback;

public class LoginCallback implements PageCallback {
    public final SdkWebBridgeJS bridge;

    public LoginCallback(SdkWebBridgeJS bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onResult(String result) {
        SdkWebBridgeJS.getHandler(this.bridge).post(new LoginSuccessRunnable(this, result));
        // This runs as soon as post returns, so it can come before the queued runnable executes.
        SdkWebBridgeJS.finishLogin(this.bridge);
    }

    @Override
    public void onClose() {
        SdkWebBridgeJS.getHandler(this.bridge).post(new LoginFailureRunnable(this));
        SdkWebBridgeJS.finishLogin(this.bridge);
    }
}
