package com.xiaomi.billingclient.callback;

/**
 * Answers a request: the data on success, or a numeric code with a message on failure.
 */
public interface ErrorCallback {

    void onSuccess(String data);

    void onErrorCode(int code, String msg);
}
