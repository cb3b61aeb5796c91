/*
 * Shows a full-screen image popup over an activity, reacts to taps on the image or its close
 * button, and sends exposure, click and end events. scheduleShow posts show on the main thread
 * after the item's delay. show replaces any current popup and picks the landscape or portrait
 * image. It then wires the click actions, posts an optional expiry and adds the window. Every
 * close path goes through dismiss, which removes the window, notifies the listener and sends the
 * end event. The view, listener, item and startTime live on one shared instance, so a new show
 * overwrites the state of the previous one.
 */
package com.xiaomi.billingclient.floatwindow;

import android.app.Activity;
import android.app.Application;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.xiaomi.billingclient.R;
import com.xiaomi.billingclient.floating.FloatImageView;
import com.xiaomi.billingclient.popup.FloatViewManager;
import com.xiaomi.billingclient.popup.PopupConfig;
import com.xiaomi.billingclient.gateway.BillingClientImpl;
import com.xiaomi.billingclient.util.BillingUtils;
import com.xiaomi.billingclient.util.DeviceUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatImageManager {

    /**
     * Set by show before the image checks, so it can hold a view that was never attached; dismiss
     * checks attachment before removing it.
     */
    @Nullable private FloatImageView imageView;

    private WindowManager windowManager;
    private Application application;

    private DismissListener dismissListener;
    private PopupConfig.PopupItem popupItem;

    private WeakReference<Activity> activityRef;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One stored instance, so the removeCallbacks call in dismiss cancels the same runnable that
     * show posted.
     */
    private final Runnable expireRunnable = this::dismiss;

    /**
     * Wall-clock time of the last successful add. Zero means no end event is owed, and reportEnd
     * resets it to zero after sending.
     */
    private long startTime;

    public static FloatImageManager getInstance() {
        return FloatImageHolder.getInstance();
    }

    public static class FloatImageHolder {
        private static final FloatImageManager instance = new FloatImageManager();

        private FloatImageHolder() {
        }

        public static FloatImageManager getInstance() {
            return instance;
        }
    }

    private FloatImageManager() {
    }

    private void show(@NonNull DismissListener dismissListener,
                      @NonNull WeakReference<Activity> activity,
                      @NonNull PopupConfig.PopupItem popupItem) {
        // This runs before this.popupItem is replaced, so the old popup's end event still carries
        // the old card id, and the old listener is the one notified.
        if (imageView != null) {
            dismiss();
        }

        // Stored before any check below, so a show that stops early still leaves this listener to
        // be notified by the next dismiss.
        this.activityRef = activity;
        this.dismissListener = dismissListener;

        Activity hostActivity = activity.get();
        if (BillingUtils.isActivityInvalid(hostActivity)) return;
        application = (Application) hostActivity.getApplicationContext();
        // If no application context comes back, show stops here with the listener and activity
        // already stored.
        if (null == application) return;
        windowManager = hostActivity.getWindowManager();
        this.popupItem = popupItem;

        // An empty image below returns with this view built but never added; the next dismiss or
        // show clears it and notifies the listener without touching the window manager.
        imageView = new FloatImageView(application);
        // In landscape the landscape image is shown, in portrait the portrait one. If the
        // value for the current rotation is empty, the popup is not shown.
        if (DeviceUtils.isLandscapeRotation(application)) {
            if (TextUtils.isEmpty(this.popupItem.getLandscapeImage())) return;
            imageView.setImageUrl(this.popupItem.getLandscapeImage());
        } else {
            if (TextUtils.isEmpty(this.popupItem.getPortraitImage())) return;
            imageView.setImageUrl(this.popupItem.getPortraitImage());
        }

        // The tap dismisses first. Then jump type 1 opens the panel and 2 opens a web page,
        // both with the jump URL; any other type only dismisses.
        imageView.setOnImageClickListener(v -> {
            dismiss();
            if (popupItem.getJumpType() == 1) {
                FloatPanelManager.getInstance().showPanel(popupItem.getJumpUrl());
            } else if (popupItem.getJumpType() == 2) {
                FloatViewManager.getInstance().openWebPage(popupItem.getJumpUrl());
            }
            reportItemClick();
        });
        // The end event from dismiss goes out before the close_button click event.
        imageView.setOnCloseClickListener(v -> {
            dismiss();
            reportCloseClick();
        });

        // The expiry is posted before the window is added. For example, 8000 closes the image
        // about eight seconds later, and 0 or less keeps it until a tap or an outside dismiss.
        if (this.popupItem.getExpireMillis() > 0) {
            mainHandler.postDelayed(expireRunnable, this.popupItem.getExpireMillis());
        }

        windowManager.addView(imageView, buildLayoutParams());
        // Exposure and startTime come only after addView returns, so a show that stopped earlier
        // sends neither exposure nor end.
        reportExposure();
        startTime = System.currentTimeMillis();
    }

    /**
     * Reads activityRef, so show must store it first. The window fills the screen, is dimmed to
     * 0.6 and never takes key focus, so key events go to the focusable window behind it.
     */
    private WindowManager.LayoutParams buildLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.format = PixelFormat.TRANSLUCENT;
        params.windowAnimations = R.style.Iap_Float_Center;
        // If the activity has been collected, the fullscreen flags are skipped and the rest of the
        // layout still applies.
        Activity activity = activityRef.get();
        if (activity != null) {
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
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.dimAmount = 0.6f;
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER;
        return params;
    }

    /**
     * Reads the popupItem field, so it relies on show having stored the item first.
     */
    private void reportExposure() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("event_name", "cashier_page_exposure");
            jsonObject.put("cashier_page_type", "float_popup");
            jsonObject.put("cashier_page_category", "image");
            jsonObject.put("cashier_card_id", popupItem.getPopUpId());
            BillingClientImpl.getInstance().sendJsonData("cashier_page_exposure", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sent once for each shown popup. Duration is in milliseconds: shown at 1000 and ended at 4500
     * gives 3500.
     */
    private void reportEnd() {
        if (startTime <= 0) return;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("event_name", "cashier_page_end");
            jsonObject.put("cashier_page_type", "float_popup");
            jsonObject.put("cashier_page_category", "image");
            jsonObject.put("cashier_card_id", popupItem.getPopUpId());
            jsonObject.put("duration", System.currentTimeMillis() - startTime);
            BillingClientImpl.getInstance().sendJsonData("cashier_page_end", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reset so that a second dismiss for the same show sends nothing.
        startTime = 0;
    }

    /**
     * Same fields as reportCloseClick except item_type, which lets the tap on the image be told
     * apart from the close button.
     */
    private void reportItemClick() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("event_name", "cashier_item_click");
            jsonObject.put("cashier_page_type", "float_popup");
            jsonObject.put("cashier_page_category", "image");
            jsonObject.put("cashier_card_id", popupItem.getPopUpId());
            jsonObject.put("item_type", "image");
            BillingClientImpl.getInstance().sendJsonData("cashier_item_click", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void reportCloseClick() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("event_name", "cashier_item_click");
            jsonObject.put("cashier_page_type", "float_popup");
            jsonObject.put("cashier_page_category", "image");
            jsonObject.put("cashier_card_id", popupItem.getPopUpId());
            jsonObject.put("item_type", "close_button");
            BillingClientImpl.getInstance().sendJsonData("cashier_item_click", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void scheduleShow(@NonNull WeakReference<Activity> activity, @NonNull PopupConfig.PopupItem popupItem,
                             @NonNull DismissListener dismissListener) {
        // Reorders the arguments to match show. Each call posts a separate show that dismiss does
        // not cancel; with a delay of 1500 the image appears about 1.5 seconds later if the
        // activity is still valid.
        mainHandler.postDelayed(() -> show(dismissListener, activity, popupItem), popupItem.getDelayMillis());
    }

    /**
     * The view is removed and the listener notified before the end event is sent. Every call
     * notifies, even with no view showing; the end event is sent once for each show. A pending
     * expiry is dropped.
     */
    public void dismiss() {
        mainHandler.removeCallbacks(expireRunnable);
        if (imageView != null) {
            if (imageView.isAttachedToWindow()) {
                windowManager.removeViewImmediate(imageView);
            }
            imageView = null;
        }
        // Cleared so that the next show fetches the window manager from its own activity.
        windowManager = null;
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
        reportEnd();
    }

}
