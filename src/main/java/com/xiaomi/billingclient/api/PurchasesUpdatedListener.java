/*
 * Single-method callback; ClientPaymentWebActivity holds one statically and calls it with each
 * payment outcome.
 */
package com.xiaomi.billingclient.api;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Receives every outcome of launchBillingFlow.
 */
public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases);
}
