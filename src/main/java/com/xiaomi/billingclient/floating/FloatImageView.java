/*
 * Pop-up image with a close button, built from a landscape or portrait layout chosen at
 * construction from the current rotation. Glide loads the image from a URL, the caller wires the
 * image and close clicks, and a back-key press dismisses the pop-up through the image manager
 * singleton.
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
import com.xiaomi.billingclient.floatwindow.FloatImageManager;
import com.xiaomi.billingclient.util.DeviceUtils;

/**
 * 悬浮弹窗(图片)
 */
public class FloatImageView extends FrameLayout {
    private final ImageView imageView;
    private final ImageView closeButton;

    public FloatImageView(@NonNull Context context) {
        super(context);
        // Orientation is read only here; a later rotation keeps the first layout.
        if (DeviceUtils.isLandscapeRotation(context)) {
            inflate(context, R.layout.iap_float_image_view_land, this);
        } else {
            inflate(context, R.layout.iap_float_image_view_port, this);
        }
        imageView = findViewById(R.id.img);
        closeButton = findViewById(R.id.close);
    }

    public void setImageUrl(String url) {
        // Glide ties the request to this view's lifecycle and fills the image view when loading
        // finishes, after this method returns.
        Glide.with(this).load(url).into(imageView);
    }

    public void setOnImageClickListener(@Nullable OnClickListener listener) {
        imageView.setOnClickListener(listener);
    }
    public void setOnCloseClickListener(@Nullable OnClickListener listener) {
        closeButton.setOnClickListener(listener);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                // Only the key-down is consumed; the key-up falls through to the default dispatch.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    FloatImageManager.getInstance().dismiss();
                    return true;
                }
                break;
        }
        return super.dispatchKeyEvent(event);
    }
}
