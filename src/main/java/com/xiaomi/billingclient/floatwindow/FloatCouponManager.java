/*
 * Shows one coupon web view at a time as a dimmed, centred window over an activity, through a
 * single shared instance created the first time getInstance is called. A caller uses scheduleShow,
 * which runs show on the main thread after the item's delay. show replaces any current coupon,
 * attaches a new view with the layout from buildLayoutParams, and may post an expiry. dismiss
 * detaches the view and notifies the stored listener, whether it is called directly, by the expiry
 * or by a replacing show. The view, window manager, listener and activity are fields of the shared
 * instance, so each show overwrites what the previous one stored.
 */
package com.xiaomi.billingclient.floatwindow;

import android.app.Activity;
import android.app.Application;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.xiaomi.billingclient.R;
import com.xiaomi.billingclient.floating.FloatCouponView;
import com.xiaomi.billingclient.popup.PopupConfig;
import com.xiaomi.billingclient.util.BillingUtils;
import com.xiaomi.billingclient.util.DeviceUtils;

import java.lang.ref.WeakReference;

public class FloatCouponManager {

    /**
     * Set from the moment show builds a view until dismiss clears it; show checks it to decide
     * whether a coupon must be replaced first.
     */
    @Nullable
    private FloatCouponView couponView;

    private WindowManager windowManager;
    private Application application;

    private DismissListener dismissListener;
    private PopupConfig.PopupItem couponConfig;

    private WeakReference<Activity> activityRef;
    /**
     * Bound to the main looper, so the delayed show and the expiry both run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept in one field so removeCallbacks in dismiss matches the exact object that show posted.
     */
    private final Runnable expireRunnable = this::dismiss;

    public static FloatCouponManager getInstance() {
        return FloatCouponHolder.getInstance();
    }

    public static class FloatCouponHolder {
        private static final FloatCouponManager instance = new FloatCouponManager();

        private FloatCouponHolder() {
        }

        public static FloatCouponManager getInstance() {
            return instance;
        }
    }

    private FloatCouponManager() {
    }

    private void show(@NonNull WeakReference<Activity> activity, @NonNull PopupConfig.PopupItem couponConfig, @NonNull DismissListener dismissListener) {
        // dismiss runs while the old listener is still stored, so the previous caller hears of its
        // coupon closing before the new listener replaces it.
        if (couponView != null) dismiss();
        // Stored before the activity check, so if the activity is gone nothing is shown, yet a
        // later dismiss still notifies this listener.
        this.dismissListener = dismissListener;
        this.activityRef = activity;

        Activity hostActivity = activity.get();
        if (BillingUtils.isActivityInvalid(hostActivity)) return;
        application = (Application) hostActivity.getApplicationContext();
        windowManager = hostActivity.getWindowManager();
        this.couponConfig = couponConfig;

        couponView = new FloatCouponView(application);
        couponView.loadCouponUrl(this.couponConfig.getPopupUrl());
        windowManager.addView(couponView, buildLayoutParams());

        // Dismiss automatically once the configured display time has passed
        if (this.couponConfig.getExpireMillis() > 0) {
            // With 5000 the coupon closes five seconds after it is added; zero or a negative value
            // leaves it until dismiss is called.
            mainHandler.postDelayed(expireRunnable, this.couponConfig.getExpireMillis());
        }
    }

    private WindowManager.LayoutParams buildLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.format = PixelFormat.TRANSLUCENT;
        params.windowAnimations = R.style.Iap_Float_Center;
        Activity activity = activityRef.get();
        if (activity != null) {
            // For a fullscreen activity the window lays out over the whole screen and, from
            // Android R, fits no system insets.
            if (!DeviceUtils.isNotFullscreen(activity)) {
                params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    params.setFitInsetsTypes(0);
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        params.dimAmount = 0.6f;
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        return params;
    }

    public void scheduleShow(@NonNull WeakReference<Activity> context, @NonNull PopupConfig.PopupItem couponConfig, @NonNull DismissListener dismissListener) {
        // Each call posts its own show, and dismiss removes only expireRunnable, so a show already
        // posted still runs. With a delay of 2000, show runs about two seconds after this call.
        mainHandler.postDelayed(() -> show(context, couponConfig, dismissListener), couponConfig.getDelayMillis());
    }

    /**
     * Every call notifies the current listener, even when no view was showing. windowManager is
     * cleared, so a later show fetches it again, and a pending expiry is dropped.
     */
    public void dismiss() {
        mainHandler.removeCallbacks(expireRunnable);
        // A view that was built but never attached is dropped without calling the window manager.
        if (couponView != null) {
            if (couponView.isAttachedToWindow()) {
                windowManager.removeViewImmediate(couponView);
            }
            couponView = null;
        }
        windowManager = null;
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

}
