/*
 * Callback that the coupon, image and toast managers call from their dismiss methods.
 */
package com.xiaomi.billingclient.floatwindow;

public interface DismissListener {

    void onDismiss();
}
