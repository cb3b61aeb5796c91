/*
 * Frame layout that clips its drawing to a rounded rectangle with its own radius for each corner.
 * Radii come from XML attributes at construction or from setRadii later. They are kept in an
 * eight-value array in the order Path.addRoundRect expects. onDraw rebuilds the clip path from the
 * measured size and clips the canvas before the superclass draws.
 */
package com.xiaomi.billingclient.floating;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.xiaomi.billingclient.R;

/**
 * 自定义圆角FrameLayout
 */
public class RoundFrameLayout extends FrameLayout {

    private float topLeftRadius      = 0;
    private float topRightRadius     = 0;
    private float bottomLeftRadius   = 0;
    private float bottomRightRadius  = 0;

    private final Path clipPath = new Path();
    private final RectF rect    = new RectF();
    /**
     * X and y radius pairs, clockwise from the top-left: top-left, top-right, bottom-right,
     * bottom-left; both values of a pair are equal, so each corner is circular.
     */
    private final float[] radii = new float[8];

    public RoundFrameLayout(Context context) {
        this(context, null);
    }

    public RoundFrameLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundFrameLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs);
    }

    private void initAttributes(@Nullable AttributeSet attrs) {
        // Without XML attributes, as with the one-argument constructor, all radii stay 0 until
        // setRadii is called.
        if (null != attrs) {
            final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.RoundFrameLayout);
            topLeftRadius = typedArray.getDimension(R.styleable.RoundFrameLayout_custom_round_top_left, topLeftRadius);
            topRightRadius = typedArray.getDimension(R.styleable.RoundFrameLayout_custom_round_top_right, topRightRadius);
            bottomLeftRadius = typedArray.getDimension(R.styleable.RoundFrameLayout_custom_round_bottom_left, bottomLeftRadius);
            bottomRightRadius = typedArray.getDimension(R.styleable.RoundFrameLayout_custom_round_bottom_right, bottomRightRadius);
            typedArray.recycle();
        }

        radii[0] = radii[1] = topLeftRadius;
        radii[2] = radii[3] = topRightRadius;
        radii[4] = radii[5] = bottomRightRadius;
        radii[6] = radii[7] = bottomLeftRadius;

        // FrameLayout skips onDraw by default, so without this the clip would never run.
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // When all four radii are 0, the canvas is not clipped at all.
        if (topLeftRadius > 0 || topRightRadius > 0 ||
                bottomLeftRadius > 0 || bottomRightRadius > 0) {
            clipPath.reset();
            // The rectangle is rebuilt on every draw from the measured size, so the clip follows
            // size changes without extra bookkeeping.
            rect.left = 0;
            rect.right = getMeasuredWidth();
            rect.top = 0;
            rect.bottom = getMeasuredHeight();
            clipPath.addRoundRect(rect, radii, Path.Direction.CW);
            canvas.clipPath(clipPath);
        }
        super.onDraw(canvas);
    }

    /**
     * Arguments run clockwise from the top-left, which is not the field declaration order;
     * invalidate redraws with the new clip.
     */
    public void setRadii(float topLeft, float topRight, float bottomRight, float bottomLeft) {
        this.topLeftRadius = topLeft;
        this.topRightRadius = topRight;
        this.bottomRightRadius = bottomRight;
        this.bottomLeftRadius = bottomLeft;

        radii[0] = radii[1] = this.topLeftRadius;
        radii[2] = radii[3] = this.topRightRadius;
        radii[4] = radii[5] = this.bottomRightRadius;
        radii[6] = radii[7] = this.bottomLeftRadius;

        invalidate();
    }
}
