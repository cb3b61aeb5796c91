/*
 * Single-method callback, so a lambda fits, as in the example's queryPurchasesAsync call.
 */
package com.xiaomi.billingclient.api;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Receives the result of queryPurchasesAsync.
 */
public interface PurchasesResponseListener {

    void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases);
}
