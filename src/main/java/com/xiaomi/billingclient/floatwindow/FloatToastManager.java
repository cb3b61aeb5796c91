/*
 * Shows a small image toast near the top of an activity, reacts to taps on it or its close button,
 * and sends exposure, click and end events. scheduleShow posts show on the main thread after the
 * item's delay. show dismisses any current toast, builds a new view from the item's toast image,
 * and wires the click actions. It then posts an optional expiry and adds a non-focusable window.
 * dismiss is the single close path: it removes the window, notifies the listener and sends the end
 * event. All of this state sits on one shared instance, so a new show replaces the previous
 * toast's view, item and listener.
 */
package com.xiaomi.billingclient.floatwindow;

import android.app.Activity;
import android.app.Application;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.xiaomi.billingclient.R;
import com.xiaomi.billingclient.floating.FloatToastView;
import com.xiaomi.billingclient.popup.FloatViewManager;
import com.xiaomi.billingclient.popup.PopupConfig;
import com.xiaomi.billingclient.gateway.BillingClientImpl;
import com.xiaomi.billingclient.util.BillingUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatToastManager {

    /**
     * Non-null from show until dismiss. show checks it to find a toast that must be closed first.
     */
    @Nullable private FloatToastView toastView;

    private WindowManager windowManager;
    private Application application;

    private PopupConfig.PopupItem popupItem;
    private DismissListener dismissListener;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one object so dismiss can cancel exactly the expiry that show posted.
     */
    private final Runnable expireRunnable = this::dismiss;

    /**
     * Time of the last successful add. Zero means no end event is pending.
     */
    private long startTime;

    public static FloatToastManager getInstance() {
        return FloatToastHolder.getInstance();
    }

    public static class FloatToastHolder {
        private static final FloatToastManager instance = new FloatToastManager();

        private FloatToastHolder() {
        }

        public static FloatToastManager getInstance() {
            return instance;
        }
    }

    private FloatToastManager() {
    }

    /**
     * An existing toast is dismissed first, which notifies its listener before the new one is
     * stored. The image is the item's toast image.
     */
    private void show(@NonNull WeakReference<Activity> activity, PopupConfig.PopupItem popupItem, @NonNull DismissListener dismissListener) {
        if (toastView != null) {
            dismiss();
        }

        // Stored before the activity check, so an invalid activity shows nothing, yet this
        // listener is still the one a later dismiss notifies.
        this.dismissListener = dismissListener;

        Activity hostActivity = activity.get();
        if (BillingUtils.isActivityInvalid(hostActivity)) return;
        application = (Application) hostActivity.getApplicationContext();
        windowManager = hostActivity.getWindowManager();
        // Assigned only after the earlier dismiss, so an old toast's end event carries the old
        // card id.
        this.popupItem = popupItem;

        toastView = new FloatToastView(application);
        // The toast image is passed on without an emptiness check; the view is built and added
        // whatever the value holds.
        toastView.setImageUrl(this.popupItem.getToastImage());
        // dismiss runs before the follow-up action, so the end event and the listener fire first.
        // Jump type 1 opens the panel, 2 a web page, and any other type only closes the
        // toast.
        toastView.setOnImageClickListener(v -> {
            dismiss();
            if (popupItem.getJumpType() == 1) {
                FloatPanelManager.getInstance().showPanel(popupItem.getJumpUrl());
            } else if (popupItem.getJumpType() == 2) {
                FloatViewManager.getInstance().openWebPage(popupItem.getJumpUrl());
            }
            reportItemClick();
        });
        // The end event from dismiss goes out before the close_button click event.
        toastView.setOnCloseClickListener(v -> {
            dismiss();
            reportCloseClick();
        });

        // Posted before the window is added; with 3000 the toast closes about three seconds later,
        // and 0 or less keeps it until tapped or dismissed.
        if (this.popupItem.getExpireMillis() > 0) {
            mainHandler.postDelayed(expireRunnable, this.popupItem.getExpireMillis());
        }

        // Exposure and startTime follow the add, so a show that returned early sends neither
        // exposure nor end.
        windowManager.addView(toastView, buildLayoutParams());
        reportExposure();
        startTime = System.currentTimeMillis();
    }

    /**
     * Reads application, so show must set it first. The window wraps its content at the top
     * centre, moved down by the d30 dimension in pixels. It has no dim and takes no key focus.
     */
    private WindowManager.LayoutParams buildLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.y = application.getResources().getDimensionPixelSize(R.dimen.d30);
        params.format = PixelFormat.TRANSPARENT;
        params.windowAnimations = R.style.Iap_Float_Toast;
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        return params;
    }

    /**
     * Reads the popupItem field that show stores.
     */
    private void reportExposure() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("event_name", "cashier_page_exposure");
            jsonObject.put("cashier_page_type", "float_popup");
            jsonObject.put("cashier_page_category", "toast");
            jsonObject.put("cashier_card_id", popupItem.getPopUpId());
            BillingClientImpl.getInstance().sendJsonData("cashier_page_exposure", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sent once for each shown toast. Duration is wall-clock milliseconds since the last show.
     */
    private void reportEnd() {
        if (startTime <= 0) return;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("event_name", "cashier_page_end");
            jsonObject.put("cashier_page_type", "float_popup");
            jsonObject.put("cashier_page_category", "toast");
            jsonObject.put("cashier_card_id", popupItem.getPopUpId());
            jsonObject.put("duration", System.currentTimeMillis() - startTime);
            BillingClientImpl.getInstance().sendJsonData("cashier_page_end", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        startTime = 0;
    }

    /**
     * Differs from reportCloseClick only in item_type, which tells a tap on the toast from a tap
     * on the close button.
     */
    private void reportItemClick() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("event_name", "cashier_item_click");
            jsonObject.put("cashier_page_type", "float_popup");
            jsonObject.put("cashier_page_category", "toast");
            jsonObject.put("cashier_card_id", popupItem.getPopUpId());
            jsonObject.put("item_type", "toast");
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
            jsonObject.put("cashier_page_category", "toast");
            jsonObject.put("cashier_card_id", popupItem.getPopUpId());
            jsonObject.put("item_type", "close_button");
            BillingClientImpl.getInstance().sendJsonData("cashier_item_click", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * popupItem is read here for its delay, so it cannot be null.
     */
    public void scheduleShow(@NonNull WeakReference<Activity> activity, PopupConfig.PopupItem popupItem,
                             @NonNull DismissListener dismissListener) {
        mainHandler.postDelayed(() -> show(activity, popupItem, dismissListener), popupItem.getDelayMillis());
    }

    /**
     * removeViewImmediate detaches the view synchronously before the listener runs. Every call
     * notifies the listener and drops a pending expiry.
     */
    public void dismiss() {
        // Only the expiry is removed here; a show already posted by scheduleShow still runs.
        mainHandler.removeCallbacks(expireRunnable);
        if (toastView != null) {
            if (toastView.isAttachedToWindow()) {
                windowManager.removeViewImmediate(toastView);
            }
            toastView = null;
        }
        // Cleared so the next show fetches the window manager from its own activity.
        windowManager = null;
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
        reportEnd();
    }

}
