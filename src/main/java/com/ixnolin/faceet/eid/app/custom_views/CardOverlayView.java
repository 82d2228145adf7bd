/*
 * Cuts a rounded, card-shaped transparent window out of this view's own background so that
 * whatever lies beneath shows through, and outlines a guide box inside it for the chosen card
 * side. The card's height-to-width ratio comes from a styled attribute. Its size comes from the
 * view size less padding, and the window is recomputed on every draw and kept in cardRect. setType
 * chooses which side's guide box is outlined, each placed at fixed fractions of the card
 * rectangle.
 */
package com.ixnolin.faceet.eid.app.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Size;
import android.view.View;

import androidx.annotation.Nullable;

import com.ixnolin.faceet.eid.R;
import com.ixnolin.faceet.eid.app.activities.CardSide;
import com.ixnolin.faceet.eid.business.models.DeviceType;

/**
 * Custom View to show a Card Overlay on CameraPreview
 * <p>
 * This Custom View Gets an attribute, named: card_ratio which shows
 * ratio of Card shape as card_length : card_width. Only the part after
 * the "," delimiter is read, written as card_length:card_width,
 * for example "...,215:340". Without the attribute a ratio of 0.64 is used.
 */

public final class CardOverlayView extends View {

    /**
     * Field initializers run after the superclass constructor, so resources are already available
     * to dpToPx here.
     */
    public final float cornerRadius = dpToPx(20);
    public final float innerRadius = dpToPx(3);
    public final float borderWidth = dpToPx(1.5f);
    /**
     * Card height divided by width; for "...,215:340" the text after the comma gives 215 / 340,
     * about 0.632, and an absent or empty attribute gives 0.64.
     */
    public final float cardRatio;
    public final int borderColor;
    public final float innerPadding;
    public Paint clearPaint;
    public Paint borderPaint;
    public RectF cardRect;
    public CardSide cardSide;
    public Size viewSize;

    public CardOverlayView(Context context) {
        this(context, null);
    }

    public CardOverlayView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardOverlayView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public CardOverlayView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        TypedArray themedAttributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CardOverlayView, defStyleAttr, defStyleRes);
        try {
            String ratio = themedAttributes.getString(R.styleable.CardOverlayView_card_ratio);
            if (ratio == null || ratio.isEmpty()) {
                cardRatio = 0.64f;
            } else {
                ratio = ratio.split(",")[1];
                cardRatio = Float.parseFloat(ratio.split(":")[0]) / Float.parseFloat(ratio.split(":")[1]);
            }

            borderColor = themedAttributes.getColor(R.styleable.CardOverlayView_borderColor, getResources().getColor(R.color.black));
            innerPadding = themedAttributes.getDimension(R.styleable.CardOverlayView_innerPadding, 0);
        } finally {
            themedAttributes.recycle();
        }

        initPaints();
    }

    /**
     * Initializes paints and sets the proper color/style parameters.
     */
    public final void initPaints() {
        // Drawing into a hardware layer confines the clearing to this view's own pixels; without
        // an offscreen layer a cleared region tends to show as black instead of revealing what
        // lies behind.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint.setColor(Color.TRANSPARENT);
        // SRC_OUT keeps the source only where the destination was empty, and the source colour is
        // transparent, so every covered pixel ends up fully transparent, which punches the window.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        clearPaint.setAntiAlias(true);
        borderPaint = new Paint();
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setDither(true);
    }

    /**
     * Helper function for converting dp dimensions to screen pixels.
     */
    public final float dpToPx(float dp) {
        return dp * this.getResources().getDisplayMetrics().density;
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        float horizontalPadding = getPaddingLeft() + getPaddingRight();
        float verticalPadding = getPaddingTop() + getPaddingBottom();

        // Keeps only the content size; for example 1080×1920 with 20 px padding on each side gives
        // 1040×1880.
        viewSize = new Size((int) (w - horizontalPadding), (int) (h - verticalPadding));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width;
        float height;
        RectF rect;

        if (viewSize != null) {
            // In portrait the card spans the width, otherwise the height. With viewSize 1040×1880,
            // innerPadding 40 and ratio 0.64, width is 960 and height 614.4, so the rectangle runs
            // from (40, 632) to (1000, 1247) after truncation; before the first size change
            // nothing is drawn.
            if (viewSize.getHeight() > viewSize.getWidth()) {
                width = viewSize.getWidth() - (2 * this.innerPadding);
                height = width * this.cardRatio;
            } else {
                height = viewSize.getHeight() - (2 * this.innerPadding);
                width = height / this.cardRatio;
            }

            rect = new RectF(
                    (int) (this.viewSize.getWidth() / 2 - width / 2),
                    (int) (this.viewSize.getHeight() / 2 - height / 2),
                    (int) (this.viewSize.getWidth() / 2 + width / 2),
                    (int) (this.viewSize.getHeight() / 2 + height / 2)
            );
        } else rect = null;

        if (rect != null) {
            cardRect = rect;
            canvas.drawRoundRect(cardRect, cornerRadius, cornerRadius, clearPaint);

            // Until setType is called only the window is drawn, without a guide box.
            if (cardSide != null) {
                if (cardSide == CardSide.FRONT) {
                    RectF boundRect = new RectF();
                    // On a smartphone the front-side box covers 7.2 to 33.6 percent of the card
                    // width from the left, otherwise it is mirrored to 66.4 to 92.8 percent; both
                    // span 19 to 73 percent of its height.
                    if (DeviceType.valueOf("smartphone".toUpperCase()) == DeviceType.SMARTPHONE) {
                        boundRect.left = (float) (cardRect.width() * 0.072) + cardRect.left;
                        boundRect.top = (float) (cardRect.height() * 0.19) + cardRect.top;
                        boundRect.right = (float) (cardRect.width() * 0.336) + cardRect.left;
                        boundRect.bottom = (float) (cardRect.height() * 0.73) + cardRect.top;
                    } else {
                        boundRect.left = (float) (cardRect.width() * (1 - 0.336)) + cardRect.left;
                        boundRect.top = (float) (cardRect.height() * 0.19) + cardRect.top;
                        boundRect.right = (float) (cardRect.width() * 0.928) + cardRect.left;
                        boundRect.bottom = (float) (cardRect.height() * 0.73) + cardRect.top;
                    }
                    canvas.drawRoundRect(boundRect, innerRadius, innerRadius, borderPaint);
                } else {
                    // Any side other than FRONT gets a box at 36 to 62 percent of the width and 82
                    // to 95 percent of the height, near the card's bottom edge.
                    RectF boundRect = new RectF();
                    boundRect.left = (float) (cardRect.width() * 0.360) + cardRect.left;
                    boundRect.top = (float) (cardRect.height() * 0.820) + cardRect.top;
                    boundRect.right = (float) (cardRect.width() * 0.620) + cardRect.left;
                    boundRect.bottom = (float) (cardRect.height() * 0.950) + cardRect.top;
                    canvas.drawRoundRect(boundRect, innerRadius, innerRadius, borderPaint);
                }
            }
        }
    }

    /**
     * Stores the side and requests a new layout and a redraw so the guide box changes right away.
     */
    public void setType(CardSide cardSide) {
        this.cardSide = cardSide;
        requestLayout();
        invalidate();
    }
}
