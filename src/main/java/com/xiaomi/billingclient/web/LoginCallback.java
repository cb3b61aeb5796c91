package com.xiaomi.billingclient.web;

import com.xiaomi.billingclient.callback.ResultCallback;

public class LoginCallback implements ResultCallback {
    public final SdkWebBridgeJS bridge;

    public LoginCallback(SdkWebBridgeJS bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onSuccess(String result) {
        // The result is only queued on the handler, so finishLogin may run before the page gets
        // it.
        SdkWebBridgeJS.getHandler(this.bridge).post(new LoginSuccessRunnable(this, result));
        SdkWebBridgeJS.finishLogin(this.bridge);
    }

    @Override
    public void onFailure() {
        SdkWebBridgeJS.getHandler(this.bridge).post(new LoginFailureRunnable(this));
        SdkWebBridgeJS.finishLogin(this.bridge);
    }
}
