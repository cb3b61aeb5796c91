package com.xiaomi.billingclient;

// Answer of one call to the store's billing service.
interface IBillingResultCallback {
    void onSuccess(String data);

    void onError(int code, String msg);
}
