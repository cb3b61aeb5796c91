/*
 * Rounded pop-up that shows a coupon page in the SDK web view. The rounded-frame parent clips its
 * corners at 10 dp. The pop-up is dismissed through the shared coupon manager singleton either
 * when the page closes its own window (onCloseWindow) or when the back key is pressed.
 */
package com.xiaomi.billingclient.floating;

import android.content.Context;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.xiaomi.billingclient.R;
import com.xiaomi.billingclient.floatwindow.FloatCouponManager;
import com.xiaomi.billingclient.util.DeviceUtils;
import com.xiaomi.billingclient.web.SdkWebView;

/**
 * 优惠券提示(WebView)
 */
public class FloatCouponView extends RoundFrameLayout {
    
    private final SdkWebView webView;

    public FloatCouponView(@NonNull Context context) {
        super(context);
        inflate(context, R.layout.iap_float_coupon_view, this);
        webView = findViewById(R.id.coupon_web_view);
        // 默认开启自定义圆角
        setRadii(DeviceUtils.dpToPx(10.0F), DeviceUtils.dpToPx(10.0F),
                DeviceUtils.dpToPx(10.0F), DeviceUtils.dpToPx(10.0F));
        // The chrome client is set once during construction, so a page that closes itself reaches
        // the manager from the first load on.
        setupChromeClient();
    }

    /**
     * 设置WebChromeClient
     */
    private void setupChromeClient() {
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                FloatCouponManager.getInstance().dismiss();
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_BACK:
            // Only the key-down dismisses and is consumed; the matching key-up and other keys go
            // to the default dispatch.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                FloatCouponManager.getInstance().dismiss();
                return true;
            }
            break;
        }
        return super.dispatchKeyEvent(event);
    }
    
    /**
     * 加载优惠券页面URL
     *
     * @param url 优惠券页面URL
     */
    public void loadCouponUrl(@NonNull String url) {
        webView.loadUrl(url);
    }
}
