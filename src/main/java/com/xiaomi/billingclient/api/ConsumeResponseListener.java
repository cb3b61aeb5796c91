package com.xiaomi.billingclient.api;

import androidx.annotation.NonNull;

/**
 * Receives the result of consumeAsync with the consumed token, or "" when it failed.
 */
public interface ConsumeResponseListener {

    void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken);
}
