/*
 * Draws a translucent white veil over the whole view and leaves a clear rectangle in the middle,
 * where two face drawables are painted. On every draw, the rectangle is reported to
 * ovalSizeListener. Its width is currentRatio times the content width, and its height is that
 * width times currentDiameterRatio. Both ratios are checked against fixed ranges by the static
 * validators before they are stored. onSizeChanged records the size without padding, and onDraw
 * draws nothing until that size exists.
 */
package com.ixnolin.faceet.core.app.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Range;
import android.util.Size;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.lorrilin.liveness.ActivityUtils;
import com.ixnolin.faceet.core.R;

public final class FaceOverlayView extends View {
    /**
     * Inclusive bounds for the width ratio; Range.contains accepts both 0 and 1.
     */
    public static final Range<Float> RATIO_RANGE = Range.create(0f, 1f);
    /**
     * Inclusive bounds for the height-to-width ratio of the face rectangle.
     */
    public static final Range<Float> DIAMETER_RATIO_RANGE = Range.create(1.5f, 1.85f);

    /**
     * Read once from the diameter_ratio attribute; only currentDiameterRatio changes afterwards.
     */
    public final float initDiameterRatio;
    /**
     * Starting width ratio from the ratio attribute. It defaults to 0, which collapses the
     * rectangle to a single point at the centre until a larger ratio is set.
     */
    public float initRatio;

    public float currentRatio;
    public float currentDiameterRatio;

    /**
     * Content size with padding removed. It stays null until the first onSizeChanged, and while it
     * is null onDraw skips drawing.
     */
    @Nullable
    public Size viewSize;
    public Paint overlayPaint;
    public Paint clearPaint;
    public Drawable whiteFaceDrawable;
    public Drawable overlayDrawable;

    public FaceOverlayView(Context context) {
        this(context, null);
    }

    public FaceOverlayView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FaceOverlayView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public FaceOverlayView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        ActivityUtils.checkActivity(ActivityUtils.findActivity(getContext()));
        final TypedArray typedArray = context
                .getTheme()
                .obtainStyledAttributes(attrs, R.styleable.OvalOverlayView, defStyleAttr, defStyleRes);
        try {
            // Both values are stored before they are validated. If either is out of range the
            // constructor throws IllegalArgumentException, and the finally block still recycles
            // the TypedArray.
            initRatio = typedArray.getFloat(R.styleable.OvalOverlayView_ratio, RATIO_RANGE.getLower());
            initDiameterRatio = typedArray.getFloat(R.styleable.OvalOverlayView_diameter_ratio, DIAMETER_RATIO_RANGE.getLower());
            currentDiameterRatio = initDiameterRatio;
            currentRatio = initRatio;
            validateRatio(initRatio);
            validateDiameterRatio(initDiameterRatio);
        } finally {
            typedArray.recycle();
        }
        initResources();
    }

    public final void initResources() {
        whiteFaceDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.face_white, null);
        overlayDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.face_overlay, null);

        overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        overlayPaint.setColor(Color.WHITE);
        // Alpha 82 of 255 is about 32 percent, so content beneath the view stays visible through
        // the veil.
        overlayPaint.setAlpha(82);
        // Under SRC_OUT the source is scaled by one minus the destination alpha, so on an empty
        // canvas drawPaint lays down the full veil.
        overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        overlayPaint.setAntiAlias(true);

        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint.setColor(Color.TRANSPARENT);
        // A transparent source under SRC_OUT gives zero alpha wherever it is drawn, so drawing the
        // face rectangle with this paint erases the veil there instead of painting over it.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        clearPaint.setAntiAlias(true);

        whiteFaceDrawable.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_ATOP);
    }

    public float getInitRatio() {
        return initRatio;
    }

    /**
     * The value also becomes the current ratio, so the oval redraws at this size; validation
     * happens in setCurrentRatio.
     */
    public void setInitRatio(float initRatio) {
        this.initRatio = initRatio;
        setCurrentRatio(initRatio);
    }

    public float getInitDiameterRatio() {
        return initDiameterRatio;
    }

    @Nullable
    public Size getViewSize() {
        return viewSize;
    }

    public void setCurrentDiameterRatio(float currentDiameterRatio) {
        validateDiameterRatio(currentDiameterRatio);
        this.currentDiameterRatio = currentDiameterRatio;
        invalidate();
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        final float horizontalPadding = getPaddingLeft() + getPaddingRight();
        final float verticalPadding = getPaddingTop() + getPaddingBottom();
        // For example, a 1080 by 1920 view with 20 px padding on every side stores 1040 by 1880.
        viewSize = new Size((int) (w - horizontalPadding), (int) (h - verticalPadding));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float animatedRatio = currentRatio;
        final float animatedDiameterRatio = currentDiameterRatio;
        final Rect faceRect;
        if (viewSize != null) {
            // Worked case: content of 1000 by 1600 with ratio 0.7 and diameter ratio 1.6 gives a
            // half width of 350 and a half height of 560 around (500, 800), so the rectangle is
            // (150, 240, 850, 1360). All coordinates are truncated to int.
            final float ovalWidth = viewSize.getWidth() * animatedRatio;
            final float oneHalfX = ovalWidth / 2f;
            final float oneHalfY = oneHalfX * animatedDiameterRatio;
            final int midX = viewSize.getWidth() / 2;
            final int midY = viewSize.getHeight() / 2;
            faceRect = new Rect((int) (midX - oneHalfX), (int) (midY - oneHalfY), (int) (midX + oneHalfX), (int) (midY + oneHalfY));
        } else {
            faceRect = null;
        }
        if (faceRect != null) {
            // The order matters: the veil is drawn first so that the clear paint can cut the
            // rectangle out of it before the drawables fill that area.
            canvas.drawPaint(overlayPaint);
            canvas.drawRect(faceRect, clearPaint);
            overlayDrawable.setBounds(faceRect);
            overlayDrawable.draw(canvas);
            whiteFaceDrawable.setBounds(faceRect);
            whiteFaceDrawable.draw(canvas);
            // The listener runs on every draw, not only when the size changes, and receives a new
            // RectF each time, in this view's coordinates.
            if (ovalSizeListener != null) {
                ovalSizeListener.onOvalSizeChanged(new RectF(faceRect));
            }
        }
    }

    /**
     * Sets the current ratio of the oval size.
     * @param currentRatio the new ratio to be set
     * @throws IllegalArgumentException if the ratio is not between 0 and 1
     */
    public void setCurrentRatio(float currentRatio) {
        // Validation comes first, so an invalid value throws and leaves the previous ratio and
        // drawing untouched.
        validateRatio(currentRatio);
        this.currentRatio = currentRatio;
        invalidate();
    }

    /**
     * Checks if the given ratio is valid (between 0 and 1).
     * Ratio of 1 will result in the oval being as wide as the view.
     *
     * @param ratio the ratio to be validated
     * @throws IllegalArgumentException if the ratio is not within the valid range
     */
    public static void validateRatio(float ratio) {
        // Range compares values through compareTo, which also rejects NaN because Float.compareTo
        // orders NaN above every other value.
        if (!RATIO_RANGE.contains(ratio)) {
            throw new IllegalArgumentException(String.format("Ratio must be between %f and %f, ratio: %f", RATIO_RANGE.getLower(), RATIO_RANGE.getUpper(), ratio));
        }
    }

    /**
     * Checks if the given height to width ratio of the oval is valid (between 1.5 and 1.85).
     *
     * @param ratio the ratio to be validated
     * @throws IllegalArgumentException if the ratio is not within the valid range
     */
    public static void validateDiameterRatio(float ratio) {
        if (!DIAMETER_RATIO_RANGE.contains(ratio)) {
            throw new IllegalArgumentException(String.format("Diameter Ratio must be between %f and %f, diameter ratio: %f", DIAMETER_RATIO_RANGE.getLower(), DIAMETER_RATIO_RANGE.getUpper(), ratio));
        }
    }

    public OvalSizeListener ovalSizeListener;

    /**
     * Sets the listener that is given the oval bounds each time the oval is drawn.
     */
    public void setOnOvalSizeChangedListener(OvalSizeListener ovalSizeListener) {
        this.ovalSizeListener = ovalSizeListener;
    }
}
