/*
 * Tells the web page that login failed or was closed by calling window.loginResult with a JSON
 * object whose result is false.
 */
package com.xiaomi.billingclient.web;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFailureRunnable implements Runnable {
    public final LoginCallback callback;

    public LoginFailureRunnable(LoginCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("result", false);
            // The JSON text is quoted, so the page gets a string literal such as
            // "{\"result\":false}" and must parse it itself.
            SdkWebBridgeJS.getWebView(this.callback.bridge).loadUrl("javascript:window.loginResult(" + JSONObject.quote(resultJson.toString()) + ")");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
