/*
 * Shows an alert dialog pinned to the bottom of the screen, built from a Params object that
 * Builder fills and create() hands to a new dialog. Builder setters write into one Params
 * instance, and create() passes that same instance to the dialog through attachParams, so the
 * dialog reads whatever Params holds at the time onCreate runs. onCreate inflates the layout and
 * finds the title, message and two buttons, and bindViews then copies Params into them and applies
 * the cancel flags. applyLayout then sizes the window, and the window is anchored bottom-center
 * with a bottom-dialog background.
 */
package com.xiaomi.billingclient.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.xiaomi.billingclient.R;

public class BottomAlertDialog extends Dialog implements DialogInterface {


    /**
     * Set only through attachParams. Every bind and layout step dereferences it, so a dialog made
     * directly through a constructor needs attachParams before it is shown.
     */
    private Params params;
    /**
     * These four views are looked up in onCreate and stay null until then.
     */
    private TextView titleView;
    private TextView messageView;
    private Button negativeButton;
    private Button positiveButton;


    /**
     * The constructors leave params unset. Builder.create uses this single-argument one, which
     * gives the default dialog theme.
     */
    public BottomAlertDialog(Context context) {
        super(context);
    }

    public BottomAlertDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public BottomAlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    private void setParams(Params params) {
        this.params = params;
    }

    /**
     * Runs once from onCreate, after the views are found. The title shows only when it is non-null
     * and non-empty; otherwise it is GONE, so an empty string hides it rather than leaving blank
     * space.
     */
    private void bindViews() {
        if (titleView != null) {
            if (!TextUtils.isEmpty(Params.getTitle(params))) {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(Params.getTitle(params));
            } else {
                titleView.setVisibility(View.GONE);
            }
        }

        // With a custom view set, the message and both buttons are skipped entirely, and only the
        // cancel flags at the end are applied.
        if (Params.getView(params) == null) {
            // A null message leaves messageView with the visibility the layout gives it, while any
            // non-null message, even an empty one, makes it visible.
            if (Params.getMessage(params) != null) {
                messageView.setVisibility(View.VISIBLE);
                messageView.setText(Params.getMessage(params));
            }
            // Links in the message are clickable only when canceledOnTouchOutside was set.
            // A transparent highlight keeps a tapped link from being tinted.
            if (Params.isCanceledOnTouchOutside(params)) {
                messageView.setMovementMethod(LinkMovementMethod.getInstance());
                messageView.setHighlightColor(Color.TRANSPARENT);
            }

            // Each button follows the same rule: non-null text shows it, and null leaves it as the
            // layout defines.
            if (Params.getNegativeText(params) != null) {
                negativeButton.setVisibility(View.VISIBLE);
                negativeButton.setText(Params.getNegativeText(params));
                final OnClickListener negativeListener = Params.getNegativeListener(params);
                // Inside the lambda, this is the dialog itself, the same object as
                // BottomAlertDialog.this in the positive handler. The listener runs first and the
                // dialog is dismissed afterwards, so a listener cannot keep the dialog open, and a
                // null listener still dismisses.
                negativeButton.setOnClickListener(v -> {
                    if (negativeListener != null) {

                        negativeListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
                    }
                    BottomAlertDialog.this.dismiss();
                });
            }

            if (Params.getPositiveText(params) != null) {

                positiveButton.setVisibility(View.VISIBLE);
                positiveButton.setText(Params.getPositiveText(params));
                final OnClickListener positiveListener = Params.getPositiveListener(params);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (positiveListener != null) {
                            positiveListener.onClick(BottomAlertDialog.this, DialogInterface.BUTTON_POSITIVE);
                        }
                        BottomAlertDialog.this.dismiss();
                    }
                });
            }
        }
        // Outside taps follow canceledOnTouchOutside, which also controls the link handling above.
        setCancelable(Params.isCancelable(params));
        setCanceledOnTouchOutside(Params.isCanceledOnTouchOutside(params));
    }

    /**
     * Public entry point for setParams. create() uses it to hand its Params to the new dialog.
     */
    public static void attachParams(BottomAlertDialog dialog, Params params) {
        dialog.setParams(params);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestFeature has to come before setContentView, because Android throws if features are
        // requested after content is set.
        if (getWindow() != null) {
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        setContentView(R.layout.iap_alert_dialog_view);

        titleView = findViewById(R.id.alertTitle);
        messageView = findViewById(R.id.message);
        negativeButton = findViewById(R.id.button1);
        positiveButton = findViewById(R.id.button2);
        // bindViews needs the four views found above, so it has to follow the findViewById calls.
        bindViews();

        // The window size is applied after binding and before gravity and background are set.
        applyLayout();
        getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        getWindow().setBackgroundDrawableResource(R.drawable.iap_alert_bottom_dialog_bg);

    }

    /**
     * Writes MATCH_PARENT into Params.width on every call, so a width passed to Builder.setWidth
     * never reaches the window. Height is taken from Params, which is WRAP_CONTENT unless the
     * Builder set it.
     */
    public void applyLayout() {
        Params.setWidth(params, WindowManager.LayoutParams.MATCH_PARENT);
        if (getWindow() != null) {
            getWindow().setLayout(Params.getWidth(params), Params.getHeight(params));
        }
    }

    /**
     * Returns null until onCreate has run, because messageView is only looked up there.
     */
    public TextView getMessageView() {
        return messageView;
    }

    /**
     * Plain holder read and written through static accessors that take the instance. Each setter
     * returns the value it stored, not the Params.
     */
    public static class Params {

        private CharSequence title;
        private int width;
        private int height;
        private View customView;
        private CharSequence message;
        private boolean cancelable;
        private boolean canceledOnTouchOutside;
        private CharSequence negativeText;
        private CharSequence positiveText;
        private OnClickListener positiveListener;
        private OnClickListener negativeListener;

        /**
         * The default size is full width and wrap-content height. Fields not set here start as
         * null or false.
         */
        private Params() {
            width = WindowManager.LayoutParams.MATCH_PARENT;
            height = WindowManager.LayoutParams.WRAP_CONTENT;
        }

        public static CharSequence getTitle(Params params) {
            return params.title;
        }

        public static View getView(Params params) {
            return params.customView;
        }

        public static CharSequence getMessage(Params params) {
            return params.message;
        }

        public static boolean isCanceledOnTouchOutside(Params params) {
            return params.canceledOnTouchOutside;
        }

        public static CharSequence getNegativeText(Params params) {
            return params.negativeText;
        }

        public static OnClickListener getNegativeListener(Params params) {
            return params.negativeListener;
        }

        public static CharSequence getPositiveText(Params params) {
            return params.positiveText;
        }

        public static OnClickListener getPositiveListener(Params params) {
            return params.positiveListener;
        }

        public static boolean isCancelable(Params params) {
            return params.cancelable;
        }

        public static CharSequence setMessage(Params params, CharSequence message) {
            params.message = message;
            return message;
        }

        public static CharSequence setTitle(Params params, CharSequence title) {
            params.title = title;
            return title;
        }

        public static boolean setCancelable(Params params, boolean cancelable) {
            params.cancelable = cancelable;
            return cancelable;
        }

        public static CharSequence setPositiveText(Params params, CharSequence positiveText) {
            params.positiveText = positiveText;
            return positiveText;
        }

        public static OnClickListener setPositiveListener(Params params, OnClickListener positiveListener) {
            params.positiveListener = positiveListener;
            return positiveListener;
        }

        public static CharSequence setNegativeText(Params params, CharSequence negativeText) {
            params.negativeText = negativeText;
            return negativeText;
        }

        public static OnClickListener setNegativeListener(Params params, OnClickListener negativeListener) {
            params.negativeListener = negativeListener;
            return negativeListener;
        }

        public static View setCustomView(Params params, View customView) {
            params.customView = customView;
            return customView;
        }

        public static boolean setCanceledOnTouchOutside(Params params, boolean canceledOnTouchOutside) {
            params.canceledOnTouchOutside = canceledOnTouchOutside;
            return canceledOnTouchOutside;
        }

        public static int getWidth(Params params) {
            return params.width;
        }

        public static int getHeight(Params params) {
            return params.height;
        }

        public static int setWidth(Params params, int width) {
            params.width = width;
            return width;
        }

        public static int setHeight(Params params, int height) {
            params.height = height;
            return height;
        }

    }

    /**
     * Each setter writes straight into the one Params made in the constructor and returns this, so
     * calls can be chained.
     */
    public static class Builder {

        private Params params;


        private Context context;

        public Builder(Context context) {
            this.context = context;
            params = new Params();
        }


        public Builder setMessage(CharSequence message) {
            Params.setMessage(params, message);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            Params.setTitle(params, title);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            Params.setCancelable(params, cancelable);
            return this;
        }


        /**
         * The resource id is turned into text right away with context.getText, using the Builder's
         * context at call time.
         */
        public Builder setPositiveButton(int resId, final OnClickListener listener) {
            Params.setPositiveText(params, context.getText(resId));
            Params.setPositiveListener(params, listener);
            return this;
        }

        public Builder setPositiveButton(CharSequence text, final OnClickListener listener) {
            Params.setPositiveText(params, text);
            Params.setPositiveListener(params, listener);
            return this;
        }


        public Builder setNegativeButton(int resId, final OnClickListener listener) {
            Params.setNegativeText(params, context.getText(resId));
            Params.setNegativeListener(params, listener);
            return this;
        }

        public Builder setNegativeButton(CharSequence text, final OnClickListener listener) {
            Params.setNegativeText(params, text);
            Params.setNegativeListener(params, listener);
            return this;
        }


        public Builder setCustomView(View view) {
            Params.setCustomView(params, view);
            return this;
        }


        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            Params.setCanceledOnTouchOutside(params, canceledOnTouchOutside);
            return this;
        }


        public Builder setWidth(int width) {
            Params.setWidth(params, width);
            return this;
        }


        public Builder setHeight(int height) {
            Params.setHeight(params, height);
            return this;
        }


        /**
         * The Builder keeps its Params after create. Setters called later therefore change the
         * dialog already returned, and calling create twice gives two dialogs that share one
         * Params.
         */
        public BottomAlertDialog create() {
            BottomAlertDialog dialog = new BottomAlertDialog(context);
            BottomAlertDialog.attachParams(dialog, params);
            return dialog;
        }
    }

}
