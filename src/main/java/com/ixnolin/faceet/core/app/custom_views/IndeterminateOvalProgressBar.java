/*
 * Draws a loading indicator made of two 90 degree arcs on opposite sides of an oval, rotated by an
 * ObjectAnimator while the view is visible. setCoordinate must first supply a rectangle in parent
 * coordinates. It positions the view there, sizes it through onMeasure and puts a vertical
 * gradient on the stroke; until then setVisibility ignores every request. Showing the view starts
 * an endless 0 to 360 degree animation that drives setAngel, and hiding it cancels that animation.
 */
package com.ixnolin.faceet.core.app.custom_views;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.ixnolin.faceet.core.R;

public final class IndeterminateOvalProgressBar extends View {
    /**
     * Start angle in degrees of the first arc, written by the animator; the second arc starts 180
     * degrees later.
     */
    public float angle;
    public Paint paint;
    public ObjectAnimator animator;
    public final int color;
    public int duration;
    /**
     * Rectangle from setCoordinate, in parent coordinates. onMeasure and onDraw read it without a
     * null check, so it must be set before the view is measured or drawn.
     */
    public RectF bounds;


    public IndeterminateOvalProgressBar(Context context) {
        this(context, null);
    }

    public IndeterminateOvalProgressBar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndeterminateOvalProgressBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public IndeterminateOvalProgressBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        final TypedArray typedArray = context
                .getTheme()
                .obtainStyledAttributes(attrs, R.styleable.IndeterminateOvalProgressBar, defStyleAttr, defStyleRes);
        try {
            color = typedArray.getColor(R.styleable.IndeterminateOvalProgressBar_color, ResourcesCompat.getColor(getResources(), R.color.faceet_primary_color, null));
        } finally {
            typedArray.recycle();
        }
        initPaint();
    }

    public final void initPaint() {
        // Calls the superclass directly because the override below returns early while bounds is
        // null. A GONE view takes no space and is not drawn, so the view stays out of layout until
        // it is given bounds.
        super.setVisibility(GONE);
        paint = new Paint();
        paint.setColor(color);
        // Stroke width in raw pixels, not scaled by density.
        paint.setStrokeWidth(12.5f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        setBackgroundColor(getResources().getColor(android.R.color.transparent));
        duration = getResources().getInteger(R.integer.oval_progressbar_animation_duration);
    }

    /**
     * ObjectAnimator finds this method by reflection from the property name angel, so renaming it
     * stops the rotation.
     */
    public void setAngel(float angle) {
        this.angle = angle;
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.OVERLAY);
        final int w = (int) (bounds.right - bounds.left);
        final int h = (int) (bounds.bottom - bounds.top);
        // This inset keeps the arcs inside the view: 12.5 divided by the density factor, for
        // example 12.5 / (480 / 160), about 4.17 px at 480 dpi.
        final float strokeWidth = 12.5f / (getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
        float right = (w - strokeWidth);
        float bottom = h - strokeWidth;
        final int arcLeft = (int) (strokeWidth + getPaddingStart());
        final int arcRight = (int) (right - getPaddingEnd());
        final int arcTop = (int) (strokeWidth + getPaddingTop());
        final int arcBottom = (int) (bottom - getPaddingBottom());
        // Worked case at 480 dpi with 700 by 1120 bounds and no padding: the arc box is (4, 4,
        // 695, 1115), and at angle 30 the arcs cover 30 to 120 and 210 to 300 degrees.
        canvas.drawArc(arcLeft, arcTop, arcRight, arcBottom, this.angle, 90f, false, paint);
        canvas.drawArc(arcLeft, arcTop, arcRight, arcBottom, this.angle + 180, 90f, false, paint);
    }

    /**
     * Measures the view to the size of the face oval bounds.
     */
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension((int) (bounds.right - bounds.left), (int) (bounds.bottom - bounds.top));
    }

    /**
     * set coordinate and size on parent view
     *
     * @param faceRect face oval rectangle relative to parent view
     */
    public void setCoordinate(@NonNull RectF faceRect) {
        this.bounds = faceRect;
        setY(faceRect.top);
        setX(faceRect.left);
        final float progressHeight = faceRect.bottom - faceRect.top;
        // The gradient runs from the colour at the top to transparent at the bottom of the
        // rectangle and is mirrored beyond it. requestLayout then makes onMeasure pick up the new
        // size.
        paint.setShader(new LinearGradient(0, 0, 0, progressHeight, color, Color.TRANSPARENT, Shader.TileMode.MIRROR));
        requestLayout();
    }

    @Override
    public void setVisibility(int visibility) {
        /*
            1- if the view does not need any coordinates don't use it
            2- don't use duplicated setVisibility
         */
        if (bounds == null || visibility == getVisibility()) {
            return;
        }
        if (visibility == VISIBLE) {
            // Each show builds a fresh animator. DecelerateInterpolator slows each turn toward its
            // end, and RESTART jumps back to 0 for the next turn.
            animator = ObjectAnimator.ofFloat(this, "angel", 0f, 360f);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.setDuration(duration);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.RESTART);
            animator.start();
        } else {
            if (animator != null) {
                // Any value other than VISIBLE, whether INVISIBLE or GONE, stops the animator and
                // drops it.
                animator.cancel();
            }
            animator = null;
        }
        super.setVisibility(visibility);
    }
}
