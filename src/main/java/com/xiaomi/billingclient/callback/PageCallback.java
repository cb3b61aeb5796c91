/*
 * Callback for a page that returns a string result or closes.
 */
package com.xiaomi.billingclient.callback;

public interface PageCallback {

    void onResult(String result);

    void onClose();
}
