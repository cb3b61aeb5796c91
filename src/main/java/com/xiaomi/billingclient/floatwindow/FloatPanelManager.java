package com.xiaomi.billingclient.floatwindow;

import android.app.Activity;
import android.app.Application;
import android.graphics.PixelFormat;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.xiaomi.billingclient.floating.FloatPanelView;
import com.xiaomi.billingclient.popup.FloatViewManager;
import com.xiaomi.billingclient.popup.PopupConfig;
import com.xiaomi.billingclient.gateway.BillingClientImpl;
import com.xiaomi.billingclient.util.BillingUtils;
import com.xiaomi.billingclient.util.DeviceUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton holding one reusable panel view. show prepares it without attaching it, showPanel
 * attaches it, and hide detaches it and can destroy it.
 */
public class FloatPanelManager {

    @Nullable private FloatPanelView panelView;

    private WindowManager windowManager;
    private Application application;

    private String lastUrl;

    private boolean wasLandscape;
    private WeakReference<Activity> activityRef;

    private long startTime;

    public static FloatPanelManager getInstance() {
        return FloatPanelHolder.getInstance();
    }

    public static class FloatPanelHolder {
        private static final FloatPanelManager instance = new FloatPanelManager();

        private FloatPanelHolder() {
        }

        public static FloatPanelManager getInstance() {
            return instance;
        }
    }

    private FloatPanelManager() {
    }

    /**
     * Closing from inside the panel keeps the view for reuse and tells FloatViewManager.
     */
    private void createPanel(String url) {
        panelView = new FloatPanelView(application);
        panelView.loadPanelUrl(url);
        panelView.setOnCloseClickListener(v -> {
            hide(false);
            FloatViewManager.getInstance().onPanelClosed();
        });
        wasLandscape = DeviceUtils.isLandscapeRotation(application);
    }

    private boolean orientationChanged() {
        return wasLandscape != DeviceUtils.isLandscapeRotation(application);
    }

    private void reportEnd() {
        if (startTime <= 0) return;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("event_name", "cashier_page_end");
            jsonObject.put("duration", System.currentTimeMillis() - startTime);
            BillingClientImpl.getInstance().sendJsonData("cashier_page_end", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        startTime = 0;
    }

    private WindowManager.LayoutParams buildLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.format = PixelFormat.TRANSLUCENT;
        // Lets the window extend past the screen bounds.
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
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
        // In landscape the panel is anchored to the start edge, in portrait to the bottom.
        if (DeviceUtils.isLandscapeRotation(application)) {
            params.gravity = Gravity.START;
        } else {
            params.gravity = Gravity.BOTTOM;
        }
        return params;
    }

    /**
     * Only takes effect when no panel exists. Later configs are ignored until hide(true) drops the
     * view.
     */
    public void show(@NonNull WeakReference<Activity> activity, @NonNull PopupConfig.FloatPosition config) {
        if (panelView != null) return;
        this.activityRef = activity;

        Activity hostActivity = activity.get();
        if (BillingUtils.isActivityInvalid(hostActivity)) return;
        application = (Application) hostActivity.getApplicationContext();
        windowManager = hostActivity.getWindowManager();
        lastUrl = config.getPanelUrl();
        createPanel(lastUrl);
    }

    /**
     * Needs an earlier successful show, which sets application. Does nothing while the panel is
     * attached. An empty url falls back to the last loaded one.
     */
    public void showPanel(@Nullable String url) {
        if (application == null || (panelView != null && panelView.isAttachedToWindow())) return;

        // Rebuild the panel when it does not exist yet or the device state changed since it was built
        if (panelView == null || orientationChanged()) {
            if (panelView != null) panelView.destroyWebView();
            createPanel(BillingUtils.anyEmpty(url) ? lastUrl : url);
        }

        // Other float views are blocked while the panel is up; hide clears the block.
        FloatViewManager.getInstance().setBlocked(true);
        FloatViewManager.getInstance().recordOrientation(activityRef.get());

        // When the url equals the last one, only notifyAppear runs and the URL is not reloaded.
        if (!TextUtils.isEmpty(url)) {
            if (TextUtils.equals(lastUrl, url)) {
                panelView.notifyAppear();
            } else {
                panelView.loadPanelUrl(url);
                lastUrl = url;
            }
        } else {
            panelView.notifyAppear();
        }

        // A failed add is printed, not thrown; it lifts the block again and sets no startTime.
        try {
            windowManager.addView(panelView, buildLayoutParams());
        } catch (Exception e) {
            e.printStackTrace();
            FloatViewManager.getInstance().setBlocked(false);
            return;
        }

        startTime = System.currentTimeMillis();
    }

    /**
     * hide(false) keeps the panel and its WebView for the next showPanel. hide(true) destroys the
     * WebView and drops the view, so show can build a new one.
     */
    public void hide(boolean recycleWindow) {
        if (panelView != null) {
            if (panelView.isAttachedToWindow()) {
                windowManager.removeViewImmediate(panelView);
            }
            if (recycleWindow) {
                panelView.destroyWebView();
                panelView = null;
            }
        }
        FloatViewManager.getInstance().setBlocked(false);
        reportEnd();
    }

}
