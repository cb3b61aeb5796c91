/*
 * Callback pair that reports some UI being shown and later dismissed.
 */
package com.xiaomi.billingclient.callback;

public interface ActionCallback {

    void onShow();

    void onDismiss();
}
