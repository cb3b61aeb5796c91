/*
 * Full-screen activity that shows the page whose URL arrives in the "extra_url" intent extra,
 * under a transparent status bar with a visible header and back button. The back key moves through
 * the web history before it closes the activity. Destroying the activity clears the paused flag on
 * the float view manager.
 */
package com.xiaomi.billingclient.floating;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.xiaomi.billingclient.R;
import com.xiaomi.billingclient.popup.FloatViewManager;
import com.xiaomi.billingclient.util.BillingUtils;
import com.xiaomi.billingclient.web.SdkWebView;

/**
 * 显示WebView的Activity
 */
public class WebActivity extends Activity {

    private SdkWebView webView;
    private View headView;
    private ImageView backButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BillingUtils.setTransparentStatusBar(this);
        BillingUtils.applyStatusBarDarkMode(this);

        setContentView(R.layout.iap_activity_webview);
        webView = findViewById(R.id.web_view);
        headView = findViewById(R.id.web_view_head);
        backButton = findViewById(R.id.bar_back);

        setupBackButton();
        loadIntentUrl();
    }

    /**
     * 显示标题栏，点击返回按钮finish当前Activity
     */
    private void setupBackButton() {
        headView.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 从Intent中取出Url并加载
     */
    private void loadIntentUrl() {
        String url = getIntent().getStringExtra("extra_url");
        // A missing or empty extra leaves the web view blank rather than closing the activity.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // Back moves through the page history first and closes the activity only when there is
            // no earlier page.
            if (webView.canGoBack()) webView.goBack();
            else finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This runs on every destroy, including a finish from the header button or the back key,
        // so the paused flag is cleared however the page is left.
        FloatViewManager.getInstance().setPaused(false);
    }
}
