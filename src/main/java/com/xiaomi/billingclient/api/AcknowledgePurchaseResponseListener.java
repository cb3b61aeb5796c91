package com.xiaomi.billingclient.api;

import androidx.annotation.NonNull;

/**
 * Receives the result of acknowledgePurchase.
 */
public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult);
}
