package com.xiaomi.billingclient.callback;

import com.xiaomi.billingclient.api.BillingResult;
import com.xiaomi.billingclient.api.Purchase;

import java.util.List;

/**
 * Receives connection changes, failure, cancel and purchase results for one billing session.
 */
public interface PurchaseListener {

    void onConnected();

    void onDisconnected();

    void onFailed();

    void onCancel();

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
