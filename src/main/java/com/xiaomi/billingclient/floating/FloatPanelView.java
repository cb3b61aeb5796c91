/*
 * Pop-up panel that hosts a web page, built from a landscape or portrait layout picked at
 * construction. The caller loads the panel URL, wires the close view and later destroys the web
 * view. notifyAppear calls the page's window.onAppear() through a javascript: URL. A back-key
 * press hides the panel through the panel manager with false and then tells the view controller
 * that the panel is hidden.
 */
package com.xiaomi.billingclient.floating;

import android.content.Context;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.xiaomi.billingclient.R;
import com.xiaomi.billingclient.floatwindow.FloatPanelManager;
import com.xiaomi.billingclient.floatwindow.FloatViewController;
import com.xiaomi.billingclient.util.DeviceUtils;
import com.xiaomi.billingclient.web.SdkWebView;

/**
 * 自定义悬浮弹窗View
 */
public class FloatPanelView extends FrameLayout {
    public static final String TAG = FloatPanelView.class.getSimpleName();
    private final SdkWebView webView;
    private final ViewGroup closeView;

    public FloatPanelView(@NonNull Context context) {
        super(context);
        if (DeviceUtils.isLandscapeRotation(context)) {
            inflate(context, R.layout.iap_float_panel_view_land, this);
        } else {
            inflate(context, R.layout.iap_float_panel_view_port, this);
        }
        webView = findViewById(R.id.panel_web_view);
        closeView = findViewById(R.id.close);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_BACK:
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // The manager hides the panel before the controller is told, so the controller is
                // notified with the panel already hidden.
                FloatPanelManager.getInstance().hide(false);
                FloatViewController.getInstance().onPanelHidden();
                return true;
            }
            break;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * 加载悬浮弹窗页面URL
     *
     * @param url 悬浮弹窗页面URL
     */
    public void loadPanelUrl(@NonNull String url) {
        webView.loadUrl(url);
    }

    public void setOnCloseClickListener(OnClickListener listener) {
        closeView.setOnClickListener(listener);
    }

    /**
     * 销毁WebView
     */
    public void destroyWebView() {
        // A destroyed WebView must not be used again, so loadPanelUrl and notifyAppear only work
        // before this call.
        webView.destroy();
    }

    /**
     * 调用web页面的 window.onAppear()
     */
    public void notifyAppear() {
        // A javascript: URL runs the script in the page that is currently loaded; it has no effect
        // unless that page defines window.onAppear.
        webView.loadUrl("javascript:window.onAppear()");
    }
}
