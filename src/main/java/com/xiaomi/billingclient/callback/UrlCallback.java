/*
 * Single-method callback that hands a URL string to its receiver.
 */
package com.xiaomi.billingclient.callback;

public interface UrlCallback {

    void onUrl(String url);
}
