/*
 * Shows one draggable floating ball in the app window and keeps it docked at a side of the screen.
 * show adds the view once through the activity's WindowManager, then after a second runs
 * snapToEdge. That animates the ball to the nearer edge, waits, slides it off-screen and brings
 * back a thin edge bar. Dragging cancels the animation and moves the ball, and releasing snaps it
 * again. All animations share one AnimatorSet, cancelled before a new one starts, and read dockX,
 * hideX and edgeBarX, which layoutEdgeBar or layoutEdgeBarFixed must set first.
 */
package com.xiaomi.billingclient.floatwindow;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.xiaomi.billingclient.floating.FloatBallView;
import com.xiaomi.billingclient.popup.PopupConfig.FloatPosition;
import com.xiaomi.billingclient.gateway.BillingClientImpl;
import com.xiaomi.billingclient.util.BillingUtils;
import com.xiaomi.billingclient.util.DeviceUtils;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatViewController {
    private static final String LOG_TAG = "FloatViewController";

    //边缘间距
    private static final int EDGE_MARGIN = DeviceUtils.dpToPx(5f);
    //球体尺寸
    private static final int BALL_SIZE = DeviceUtils.dpToPx(60f);
    // 底部固定间距
    private static final int BOTTOM_MARGIN = BALL_SIZE;
    /**
     * Durations in milliseconds; a full snap takes 200, then a 1000 delay, then 200 and 200, so
     * 1600 ms from start to edge bar.
     */
    private static final int SNAP_DURATION_MS = 200;
    private static final int FLING_DURATION_MS = 200;
    private static final int HIDE_DELAY_MS = 1000;
    private static final int EDGE_DURATION_MS = 200;


    /**
     * Target x positions of the current snap, overwritten by each layoutEdgeBar call; the
     * animators are built from them right after.
     */
    private int dockX, hideX, edgeBarX;
    /**
     * Cached top and bottom of the first display cutout rectangle; while either is 0 or less,
     * adjustForNotch queries the display again.
     */
    private int notchTop,notchBottom;
    private FloatPosition floatConfig;

    private WindowManager windowManager;
    private Application application;

    /**
     * Null before show and after removeFloatBall; the positioning methods check it and return
     * early when it is null.
     */
    @Nullable
    private FloatBallView ballView;

    /**
     * The one animation sequence in use, replaced by each snap, collapse or expand.
     */
    private AnimatorSet animatorSet;

    /**
     * Sent once per successful show; a JSONException from put is only printed.
     */
    private void reportExposure() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("event_name", "cashier_item_exposure");
            jsonObject.put("item_type", "Floating");
            BillingClientImpl.getInstance().sendJsonData("cashier_item_exposure", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holder idiom: INSTANCE is created when this class is first loaded, which is on the first
     * getInstance call.
     */
    public static class SingletonHolder {
        private static final FloatViewController INSTANCE = new FloatViewController();

        private SingletonHolder() {
        }

        public static FloatViewController get() {
            return INSTANCE;
        }
    }

    public static FloatViewController getInstance() {
        return SingletonHolder.get();
    }


    private FloatViewController() {
    }

    /**
     * Called for each drag event with the finger's movement. It cancels any snap first so the
     * animation does not pull the ball back mid-drag. The float deltas are added to int fields, so
     * fractions are truncated on each event.
     */
    private void moveBy(float deltaX, float deltaY) {
        cancelAnimation();

        if (ballView == null) return;

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) ballView.getLayoutParams();
        params.x += deltaX;
        params.y += deltaY;

        int screenWidth = getScreenWidth();
        int screenHeight = getScreenHeight();

        // 边界检查
        if (params.x < 0) params.x = 0;
        // Clamps the ball to the screen; with a 1080 px width and a 180 px wide view, x is held
        // between 0 and 900.
        if (params.y < 0) params.y = 0;
        if (params.x + ballView.getWidth() > screenWidth) {
            params.x = screenWidth - ballView.getWidth();
        }
        if (params.y + ballView.getHeight() > screenHeight) {
            params.y = screenHeight - ballView.getHeight();
        }

        windowManager.updateViewLayout(ballView, params);
    }

    /**
     * Restores the full ball before animating, so a snap started from the edge-bar state shows the
     * ball again.
     */
    private void snapToEdge() {
        if (ballView == null) return;
        ballView.setFloatBallVisibility(View.VISIBLE);
        ballView.setEdgeBarVisibility(View.GONE);
        int screenWidth = getScreenWidth();
        ImageView arrowIcon = ballView.getEdgeBarView();

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) ballView.getLayoutParams();
        FrameLayout.LayoutParams arrowParams = (FrameLayout.LayoutParams) arrowIcon.getLayoutParams();

        // An earlier snap still running would fight this one over the position.
        cancelAnimation();
        animatorSet = new AnimatorSet();

        // 根据所在半边计算停靠坐标
        layoutEdgeBar(screenWidth, arrowIcon, params, arrowParams);

        // 第一阶段：吸附到边缘
        ValueAnimator snapAnimator = ObjectAnimator.ofInt(params.x, dockX).setDuration(SNAP_DURATION_MS);
        snapAnimator.addUpdateListener(animation -> applyAnimatedPosition(params, animation));

        // 第二阶段：延迟后部分隐藏
        ValueAnimator hideAnimator = ObjectAnimator.ofInt(dockX, hideX).setDuration(FLING_DURATION_MS);
        // After docking, the ball stays in place for HIDE_DELAY_MS before sliding off.
        hideAnimator.setStartDelay(HIDE_DELAY_MS);
        hideAnimator.addUpdateListener(animation -> applyAnimatedPosition(params, animation));

        ValueAnimator edgeAnimator = ObjectAnimator.ofInt(hideX, edgeBarX).setDuration(EDGE_DURATION_MS);
        // Swaps the ball for the edge bar as the third stage begins, so the bar slides in from
        // off-screen.
        edgeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                ballView.setFloatBallVisibility(View.GONE);
                ballView.setBallIcon();
                ballView.setEdgeBarVisibility(View.VISIBLE);
            }
        });
        edgeAnimator.addUpdateListener(animation -> applyAnimatedPosition(params, animation));

        // Order matters: the second stage starts from dockX and the third from hideX, the end
        // values of the stages before them.
        animatorSet.playSequentially(snapAnimator, hideAnimator, edgeAnimator);
        animatorSet.start();

    }

    /**
     * Chooses a side by comparing x with the midpoint of the range the ball's left edge can take.
     * Example with a 1080 px screen, a 180 px ball and a 15 px margin: the threshold is 450. At x
     * 600 the right side gives dockX 885, hideX 1080 and edgeBarX 1020, while the left side would
     * give 15, -180 and -120.
     */
    private void layoutEdgeBar(int screenWidth, ImageView arrowIcon, WindowManager.LayoutParams params, FrameLayout.LayoutParams arrowParams) {
        if (params.x < (screenWidth - BALL_SIZE) / 2f) {
            dockX = EDGE_MARGIN;
            hideX = -BALL_SIZE;
            edgeBarX = -BALL_SIZE * 2 / 3;

            // The arrow is flipped and rotated only when its gravity is on the wrong side, so
            // repeated snaps to the same side do not turn it again.
            if (arrowParams.gravity == Gravity.START) {
                arrowParams.gravity = Gravity.END;
                arrowIcon.animate().rotationBy(180f).start();
            }
        } else {
            dockX = screenWidth - BALL_SIZE - EDGE_MARGIN;
            hideX = screenWidth;
            edgeBarX = screenWidth - BALL_SIZE / 3;

            if (arrowParams.gravity == Gravity.END) {
                arrowParams.gravity = Gravity.START;
                arrowIcon.animate().rotationBy(180f).start();
            }
        }
    }

    /**
     * Same targets as layoutEdgeBar, but the side is decided by a fixed 300 px threshold instead
     * of the midpoint. On a 1080 px screen, a ball at x 400 goes right here and left there.
     */
    private void layoutEdgeBarFixed(int screenWidth, ImageView arrowIcon, WindowManager.LayoutParams params, FrameLayout.LayoutParams arrowParams) {
        if (params.x < 300) {
            dockX = EDGE_MARGIN;
            hideX = -BALL_SIZE;
            edgeBarX = -BALL_SIZE * 2 / 3;

            if (arrowParams.gravity == Gravity.START) {
                arrowParams.gravity = Gravity.END;
                arrowIcon.animate().rotationBy(180f).start();
            }
        } else {
            dockX = screenWidth - BALL_SIZE - EDGE_MARGIN;
            hideX = screenWidth;
            edgeBarX = screenWidth - BALL_SIZE / 3;

            if (arrowParams.gravity == Gravity.END) {
                arrowParams.gravity = Gravity.START;
                arrowIcon.animate().rotationBy(180f).start();
            }
        }
    }



    /**
     * Update listener shared by all stages. It writes the animated x, moves y out of the cutout
     * band in landscape on notched devices, then caps y at the bottom limit.
     */
    private void applyAnimatedPosition(WindowManager.LayoutParams params, ValueAnimator animation) {
        params.x = (int) animation.getAnimatedValue();

        if (DeviceUtils.isLandscapeRotation(application) && DeviceUtils.hasNotch()) {
            params.y = adjustForNotch(windowManager, params.y);
        }

        int screenHeight = getScreenHeight();
        // For example, with height 2400, a 130 px navigation bar and a 180 px ball, y is capped at
        // 2090.
        int bottomLimit = screenHeight - DeviceUtils.getNavigationBarHeight() - BOTTOM_MARGIN;

        if (params.y > bottomLimit) {
            params.y = bottomLimit;
        }

        // Skips the update when the view is detached, since updateViewLayout throws for a view the
        // window manager does not hold.
        if (ballView != null && ballView.isAttachedToWindow()) {
            windowManager.updateViewLayout(ballView, params);
        }
    }

    /**
     * Converts the config's fractional offsets into pixels. For x, offsets up to 0.5 measure from
     * the left plus margin; larger ones place the ball's right side that far across minus margin,
     * so offset 1.0 on 1080 px gives 885, the right dock. For y, 0 or less puts the ball under the
     * status bar and 1 or more at the bottom limit. A value in between centers the ball on that
     * fraction, so 0.5 of 2400 gives 1200 - 90 = 1110.
     */
    private WindowManager.LayoutParams createLayoutParams(FloatPosition config) {
        int screenWidth = getScreenWidth();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.TOP | Gravity.START;

        if (config.getOffsetX() <= 0.5) {
            params.x = (int) (screenWidth * config.getOffsetX() + EDGE_MARGIN);
        } else {
            params.x = (int) (screenWidth * config.getOffsetX() - BALL_SIZE - EDGE_MARGIN);
        }

        if (config.getOffsetY() <= 0) {
            params.y = DeviceUtils.getStatusBarHeight();
        } else if (config.getOffsetY() >= 1) {
            int screenHeight = getScreenHeight();
            params.y = screenHeight - DeviceUtils.getNavigationBarHeight() - BOTTOM_MARGIN;
        } else {
            int screenHeight = getScreenHeight();
            params.y = (int) (screenHeight * config.getOffsetY()) - BOTTOM_MARGIN / 2; // 中心点调整
        }

        // Lets the window extend over the whole screen, ignoring decorations, so the y values
        // above are measured from the screen's top.
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            params.setFitInsetsTypes(0); // 忽略所有窗口内边距
        }

        // 兼容刘海屏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        // Not focusable, so input focus stays with the activity underneath while the ball is
        // shown.
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        return params;
    }

    /**
     * A finished or never-started set is left alone.
     */
    private void cancelAnimation() {
        if (animatorSet != null && animatorSet.isRunning()) {
            animatorSet.cancel();
        }
    }

    private int getScreenWidth() {
        return DeviceUtils.getScreenWidth(application);
    }

    private int getScreenHeight() {
        return DeviceUtils.getScreenHeight(application);
    }

    /**
     * Runs at most once until removeFloatBall; a second call only logs. Does nothing if the
     * referenced activity is gone or invalid.
     */
    public void show(@NonNull WeakReference<Activity> activityRef, @NonNull FloatPosition config, @Nullable Runnable onClickAction) {
        if (ballView != null) {
            BillingUtils.logDebug(LOG_TAG, "show 方法只能调用一次");
            return;
        }

        Activity activity = activityRef.get();
        if (BillingUtils.isActivityInvalid(activity)) return;

        // The view is built on the application context, while the window manager comes from the
        // activity.
        application = (Application) activity.getApplicationContext();
        this.floatConfig = config;
        windowManager = activity.getWindowManager();

        ballView = new FloatBallView(application);
        windowManager.addView(ballView, createLayoutParams(floatConfig));

        ballView.startIconAnimation();

        // Posted on the view, so the first snap happens HIDE_DELAY_MS after the ball is added.
        ballView.postDelayed(this::snapToEdge, HIDE_DELAY_MS);

        ballView.setOnClickListener(new FloatBallView.OnBallClickListener() {
            @Override
            public void onBallClick(View view) {
                // Clicking the ball brings it fully back to its dock before the caller's action
                // runs.
                expandBall();
                if (onClickAction != null) {
                    onClickAction.run();
                }
            }

            @Override
            public void onEdgeBarClick(View view) {
                snapToEdge();
            }
        });

        ballView.setOnDetectDragListener(new FloatBallView.OnDragListener() {
            @Override
            public void onDrag(float offsetX, float offsetY) {
                // Dragging from the edge-bar state shows the ball again before moving it.
                if (ballView.getFloatBallVisibility() != View.VISIBLE) {
                    ballView.setFloatBallVisibility(View.VISIBLE);
                }

                if (ballView.getEdgeBarVisibility() == View.VISIBLE) {
                    ballView.setEdgeBarVisibility(View.GONE);
                }

                moveBy(offsetX, offsetY);
            }

            @Override
            public void onDragEnd() {
                snapToEdge();
            }
        });
        reportExposure();
    }


    /**
     * Jumps straight to the edge-bar state. It skips docking and the delay, starts from hideX
     * wherever the ball is, and uses the default animator duration because none is set.
     */
    public void collapseToEdge() {
        if (ballView == null) return;
        cancelAnimation();

        int screenWidth = getScreenWidth();
        ImageView arrowIcon = ballView.getEdgeBarView();

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) ballView.getLayoutParams();
        FrameLayout.LayoutParams arrowParams = (FrameLayout.LayoutParams) arrowIcon.getLayoutParams();

        animatorSet = new AnimatorSet();

        // 根据固定阈值计算停靠坐标
        layoutEdgeBarFixed(screenWidth, arrowIcon, params, arrowParams);

        ValueAnimator edgeAnimator = ObjectAnimator.ofInt(hideX, edgeBarX);
        edgeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                ballView.setFloatBallVisibility(View.GONE);
                ballView.setEdgeBarVisibility(View.VISIBLE);
            }
        });

        edgeAnimator.addUpdateListener(animation -> applyAnimatedPosition(params, animation));

        animatorSet.playSequentially(edgeAnimator);
        animatorSet.start();
    }

    /**
     * Recomputes the side and moves the ball to its docked position at once, without animation.
     */
    public void expandBall() {
        if (ballView == null) return;
        cancelAnimation();
        ballView.setFloatBallVisibility(View.VISIBLE);
        ballView.setEdgeBarVisibility(View.GONE);

        int screenWidth = getScreenWidth();
        ImageView arrowIcon = ballView.getEdgeBarView();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) ballView.getLayoutParams();
        FrameLayout.LayoutParams arrowParams = (FrameLayout.LayoutParams) arrowIcon.getLayoutParams();

        animatorSet = new AnimatorSet();

        // 根据所在半边计算停靠坐标
        layoutEdgeBar(screenWidth, arrowIcon, params, arrowParams);

        // The ball is placed directly; the update is applied only when the view is attached,
        // otherwise the new x waits in the params for the next update.
        params.x = dockX;

        if (ballView.isAttachedToWindow()) {
            windowManager.updateViewLayout(ballView, params);
        }
    }

    /**
     * Caches the first cutout's vertical bounds and moves a y inside them to 100 px above the
     * cutout top; with bounds 400 to 520, y 450 becomes 300. With no cutout on Android 10 and
     * later it returns the screen height, which applyAnimatedPosition then caps at its bottom
     * limit. Below Android 10 the bounds stay 0, so only y 0 is moved, to -100.
     */
    public int adjustForNotch(WindowManager wm, int newY) {
        if (notchTop <= 0 || notchBottom <= 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                DisplayCutout cutout = wm.getDefaultDisplay().getCutout();
                if (cutout == null) {
                    return getScreenHeight();
                }
                List<Rect> rects = cutout.getBoundingRects();
                if (rects != null && rects.size() > 0) {
                    notchTop = rects.get(0).top;
                    notchBottom = rects.get(0).bottom;
                }
            }
        } else {
            BillingUtils.logDebug(LOG_TAG, "mNotchRectTop = " + notchTop + "\tmNotchRectBottom = " + notchBottom);
        }

        if (newY >= notchTop && newY <= notchBottom) {
            newY = notchTop - 100;
        }
        return newY;
    }

    /**
     * Re-docks after a configuration change without the docking stage or the delayed hide.
     */
    public void onConfigurationChanged() {
        collapseToEdge();
    }

    /**
     * Runs the full snap sequence again.
     */
    public void onPanelHidden() {
        snapToEdge();
    }

    public void dismiss() {
        removeFloatBall();
    }

    /**
     * Cancelling first stops pending frames from touching the removed view. The window is removed
     * synchronously if attached, then ballView is cleared so show accepts a new call.
     */
    public void removeFloatBall() {
        cancelAnimation();

        if (ballView != null) {
            if (ballView.isAttachedToWindow() && windowManager != null) {
                windowManager.removeViewImmediate(ballView);
            }
            ballView = null;
        }
    }
}
