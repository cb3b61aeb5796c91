/*
 * Toast-style pop-up of a remote image with a close button, built from a single fixed layout.
 * Glide loads the image from a URL, the caller sets the image and close click handlers, and a
 * back-key press dismisses it through the toast manager singleton.
 */
package com.xiaomi.billingclient.floating;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.xiaomi.billingclient.R;
import com.xiaomi.billingclient.floatwindow.FloatToastManager;

/**
 * 悬浮弹窗(图片)
 */
public class FloatToastView extends FrameLayout {
    private final ImageView imageView;
    private final ImageView closeView;

    public FloatToastView(@NonNull Context context) {
        super(context);
        inflate(context, R.layout.iap_float_toast_view, this);
        imageView = findViewById(R.id.image);
        closeView = findViewById(R.id.close);
    }

    public void setImageUrl(String url) {
        // Loading is asynchronous, so the image appears after setImageUrl has returned.
        Glide.with(this).load(url).into(imageView);
    }

    public void setOnImageClickListener(@Nullable OnClickListener listener) {
        imageView.setOnClickListener(listener);
    }
    public void setOnCloseClickListener(@Nullable OnClickListener listener) {
        closeView.setOnClickListener(listener);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
           case KeyEvent.KEYCODE_BACK:
                // Only the key-down is handled and consumed; the key-up and other keys go to the
                // default dispatch.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    FloatToastManager.getInstance().dismiss();
                    return true;
               }
               break;
        }
        return super.dispatchKeyEvent(event);
    }
}
