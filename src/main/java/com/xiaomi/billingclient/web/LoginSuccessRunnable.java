/*
 * Tells the web page that login succeeded. The response JSON gets a true result flag and is passed
 * to window.loginResult, and the same script is logged.
 */
package com.xiaomi.billingclient.web;

import com.xiaomi.billingclient.utils.WebViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginSuccessRunnable implements Runnable {
    public final String response;
    public final LoginCallback callback;

    public LoginSuccessRunnable(LoginCallback callback, String response) {
        this.callback = callback;
        this.response = response;
    }

    @Override
    public void run() {
        try {
            // Hands the login response, flagged as successful, to the page's loginResult handler
            JSONObject resultJson = new JSONObject(this.response);
            // put replaces any result key already in the response, so the page always sees true.
            resultJson.put("result", true);
            SdkWebBridgeJS.getWebView(this.callback.bridge).loadUrl("javascript:window.loginResult(" + JSONObject.quote(resultJson.toString()) + ")");
            WebViewUtils.logScript(SdkWebBridgeJS.getContext(), ("javascript:window.loginResult(" + JSONObject.quote(resultJson.toString()) + ")"));
        } catch (JSONException e) {
            // A response that is not a JSON object lands here, so loginResult is never called for
            // this login.
            e.printStackTrace();
        }
    }
}
