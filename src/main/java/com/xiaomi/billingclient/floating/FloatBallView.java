/*
 * Floating ball widget: a frame holding a ball image and an edge-bar image, each clickable, where
 * a ball click logs an "unfold" analytics event and an edge-bar click logs a "fold" one. Touch
 * handling turns movement beyond the system slop into dragging. onInterceptTouchEvent records the
 * press position and takes over the gesture once it moves far enough. onTouchEvent then reports
 * each step's delta to the drag listener, held back so the ball does not slide under the status or
 * navigation bar, and signals the end of the drag on release. The visibility of the ball and the
 * bar is set from outside.
 */
package com.xiaomi.billingclient.floating;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.xiaomi.billingclient.R;
import com.xiaomi.billingclient.gateway.BillingClientImpl;
import com.xiaomi.billingclient.util.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 浮球View
 */
public class FloatBallView extends FrameLayout {
    public static final String TAG = "FloatBallView";

    /** 浮球 */
    private final ImageView ballView;
    /** 边缘条 */
    private final ImageView edgeBarView;

    /**
     * 系统最小滑动距离，超过时拦截触摸事件作为拖动处理
     */
    private final int touchSlop;

    @Nullable private OnDragListener dragListener;
    @Nullable private OnBallClickListener clickListener;
    /**
     * Raw screen position of the last handled touch point; set on press, then moved forward after
     * each drag step so the next delta is measured from it.
     */
    private float downX, downY;
    private boolean released;

    public FloatBallView(@NonNull Context context) {
        super(context);
        inflate(context, R.layout.iap_floating_ball_view, this);
        ballView = findViewById(R.id.float_ball);
        edgeBarView = findViewById(R.id.edge_bar);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Both click handlers notify the optional listener first and then report the analytics
        // event, which is sent even when no listener is set.
        ballView.setOnClickListener(view -> {
            if (clickListener != null) clickListener.onBallClick(ballView);
            reportUnfoldEvent();
        });
        edgeBarView.setOnClickListener(view -> {
            if (clickListener != null) clickListener.onEdgeBarClick(edgeBarView);
            reportFoldEvent();
        });
    }

    /**
     * 埋点打点上报【unfold】
     */
    private void reportUnfoldEvent() {
        // Builds the event payload and passes it to the billing client's sender under the same
        // event name; a JSON error only prints a stack trace, and nothing is sent.
        JSONObject json = new JSONObject();
        final String eventName = "cashier_item_click";
        try {
            json.put("event_name", eventName);
            json.put("item_type", "Floating");
            json.put("item_status", "unfold");
            BillingClientImpl.getInstance().sendJsonData(eventName, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 埋点打点上报【fold】
     */
    private void reportFoldEvent() {
        JSONObject json = new JSONObject();
        final String eventName = "cashier_item_click";
        try {
            json.put("event_name", eventName);
            json.put("item_type", "Floating");
            json.put("item_status", "fold");
            BillingClientImpl.getInstance().sendJsonData(eventName, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 开始 播放帧动画
     */
    public void startIconAnimation() {
        // The cast needs the ball's background to be an AnimationDrawable; any other drawable
        // makes it throw ClassCastException.
        final AnimationDrawable animation = (AnimationDrawable) ballView.getBackground();
        animation.start();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // Raw coordinates are used because the view itself moves during a drag, so
            // view-relative positions would shift under the finger.
            downX = ev.getRawX();
            downY = ev.getRawY();
            break;
        case MotionEvent.ACTION_MOVE:
            // Once either axis moves past the slop, the gesture is taken from the children, so the
            // ball or bar click no longer fires and the rest goes to onTouchEvent. Example: with a
            // slop of 24 px, a 30 px move in x is intercepted.
            if (Math.abs(ev.getRawX() - downX) > touchSlop || Math.abs(ev.getRawY() - downY) > touchSlop) {
                return true;
            }
            break;
        }

        return super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {

        case MotionEvent.ACTION_MOVE: {
            // X passes through unchanged; only vertical movement is limited by the system bars.
            float newEventX = event.getRawX();
            // 状态栏高度
            final float statusBarHeight = DeviceUtils.getStatusBarHeight();
            final float eventRawY = event.getRawY();
            final float eventY = event.getY();
            float newEventY = eventRawY;
            // 上面不可遮盖状态栏
            if (eventRawY - eventY < statusBarHeight && eventRawY < downY) {
                newEventY = downY;
            }
            final float screenHeight = DeviceUtils.getScreenHeight(getContext());
            final float navigationBarHeight = DeviceUtils.getNavigationBarHeight();
            // 浮球底部超出导航栏上沿的距离
            final float dropDownDistance = newEventY + getHeight() - eventY
                    - (screenHeight - navigationBarHeight);
            // 下面不可遮盖导航栏或虚拟按键
            if (dropDownDistance > 0) {
                // The view's bottom on screen is its top plus its height, minus the usable height.
                // Example: screen 2000, nav bar 100, top 1850, height 80 gives 1930 - 1900 = 30 >
                // 0, so a downward move is held at the previous y.
                if (newEventY > downY) newEventY = downY;
            }

            if (dragListener != null) {
                // Deltas are relative to the previous move, not to the press, so the listener must
                // add them to the current position. Example: last x 300, now 310 gives dx 10.
                dragListener.onDrag(newEventX - downX, newEventY - downY);
            }

            // The reference moves to the held y, so a frozen axis reports zero on later moves
            // until the finger goes back the other way.
            downX = newEventX;
            downY = newEventY;

            return true;
        }
        case MotionEvent.ACTION_UP: {
            Log.d(TAG, "ACTION_UP");
            if (dragListener != null) {
                dragListener.onDragEnd();
                released = true;
            }
            break;
        }
        }

        return super.onTouchEvent(event);
    }

    public ImageView getEdgeBarView() {
        return edgeBarView;
    }

    /**
     * This is an overload and does not replace View.setOnClickListener; it takes the ball and
     * edge-bar listener type, so frame-level clicks stay unset.
     */
    public void setOnClickListener(@Nullable OnBallClickListener listener) {
        clickListener = listener;
    }

    public void setOnDetectDragListener(@Nullable OnDragListener listener) {
        dragListener = listener;
    }

    public void setFloatBallVisibility(int visibility) {
        ballView.setVisibility(visibility);
    }

    /**
     * Replaces the ball background; startIconAnimation casts whatever background is set at that
     * time.
     */
    public void setBallIcon() {
        ballView.setBackgroundResource(R.drawable.iap_float_ball_icon);
    }

    public int getFloatBallVisibility() {
        return ballView.getVisibility();
    }

    public int getEdgeBarVisibility() {
        return edgeBarView.getVisibility();
    }

    public void setEdgeBarVisibility(int visibility) {
        edgeBarView.setVisibility(visibility);
    }

    public interface OnBallClickListener {

        /**
         * 当浮球点击时回调
         *
         * @param v 被点击的浮球View
         */
        void onBallClick(View v);

        /**
         * 当边缘条点击时回调
         *
         * @param v 被点击的边缘条View
         */
        void onEdgeBarClick(View v);
    }

    public interface OnDragListener {

        /**
         * 监听拖动事件的Up
         */
        void onDragEnd();

        /**
         * 浮球被拖动时回调
         *
         * @param dx 拖动x位移
         * @param dy 拖动y位移
         */
        void onDrag(float dx, float dy);

    }

    public interface OnEdgeHideListener {

        void onHide();
    }
}
