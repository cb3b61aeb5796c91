package com.xiaomi.billingclient.api;

import androidx.annotation.NonNull;

/**
 * Told when startConnection has set the client up.
 */
public interface BillingClientStateListener {

    void onBillingSetupFinished(@NonNull BillingResult billingResult);
}
