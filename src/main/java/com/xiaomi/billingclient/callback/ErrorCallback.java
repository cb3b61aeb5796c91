package com.xiaomi.billingclient.callback;

/**
 * Reports a failure either as a message alone or as a numeric code with a message.
 */
public interface ErrorCallback {

    void onError(String msg);

    void onErrorCode(int code, String msg);
}
