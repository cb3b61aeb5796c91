package com.xiaomi.billingclient.callback;

import com.xiaomi.billingclient.api.BillingResult;
import com.xiaomi.billingclient.api.Purchase;

import java.util.List;

/**
 * Follows one payment screen: created, launching the store's screen, launched or not, and the
 * purchase result.
 */
public interface PurchaseListener {

    void onCreated();

    void onLaunching();

    void onLaunched();

    void onLaunchFailed();

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
