/*
 * Signature pad that smooths finger strokes into a path, shows it live and, when the finger lifts,
 * commits it to two bitmaps. One is transparent, drawn on screen in a theme-dependent colour; the
 * other is white-backed and always inked black for export. After each finished stroke the
 * white-backed bitmap, resized with scale 0.2, goes into SignatureHolder and the listener's submit
 * button is enabled. Any size change recreates both bitmaps, discarding strokes, clearing the held
 * bitmap and disabling the button. A set listener must be a SignatureFragmentCallback, because it
 * is cast to one.
 */
package com.ixnolin.faceet.eid.app.custom_views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telvotec.enrollment.SignatureHolder;
import com.ixnolin.faceet.core.utils.ImageUtils;
import com.ixnolin.faceet.eid.app.fragments.SignatureFragmentCallback;

public final class DrawerView extends View {
    /**
     * Must stay declared before strokePaint: field initializers run in order and createStrokePaint
     * reads this value, so moved below it the paint would get a width of 0.
     */
    public final float strokeWidthPx = computeStrokeWidth();
    public final Path path = new Path();
    public final Paint bitmapPaint = new Paint(Paint.DITHER_FLAG);
    public final Paint strokePaint = createStrokePaint();
    /**
     * Keeps the default black, unlike strokePaint, so the exported signature is dark on white in
     * either theme.
     */
    public final Paint backgroundStrokePaint;
    public Canvas drawCanvas;
    public Canvas backgroundCanvas;
    public Bitmap backgroundBitmap;
    public float lastX;
    public float lastY;
    public int viewWidth;
    public int viewHeight;
    public Bitmap drawnBitmap;
    public DrawerListener listener;

    public DrawerView(@NonNull Context context) {
        this(context, null);
    }

    public DrawerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public DrawerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // The night bits of uiMode pick the on-screen ink: white in night mode, black otherwise,
        // including when the mode is undefined.
        int darkModeConfig = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean isDarkModeOn;

        switch (darkModeConfig) {
            case Configuration.UI_MODE_NIGHT_YES: {
                isDarkModeOn = true;
                break;
            }

            case Configuration.UI_MODE_NIGHT_NO:
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
            default: {
                isDarkModeOn = false;
                break;
            }
        }

        strokePaint.setColor(isDarkModeOn ? Color.WHITE : Color.BLACK);
        backgroundStrokePaint = createStrokePaint();
    }

    /**
     * Converts 3 dp to pixels; at a density of 2.75 this gives 8.25 px.
     */
    public final float computeStrokeWidth() {
        float strokeWidthDp = 3.0f;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return strokeWidthDp * displayMetrics.density;
    }

    public final Paint createStrokePaint() {
        Paint paint = new Paint();
        paint.setStrokeWidth(this.strokeWidthPx);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        return paint;
    }

    /**
     * Invoked when the size of this custom view changes.
     * This is where we keep the result bitmap.
     */
    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        resetBitmaps();
    }

    /**
     * Reset the result and temp bitmap and canvas.
     */
    public final void resetBitmaps() {
        // Both bitmaps match the view size so touch coordinates map one to one; the drawn bitmap
        // starts fully transparent.
        this.drawnBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        this.backgroundBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        this.backgroundBitmap.eraseColor(Color.WHITE);

        this.drawCanvas = new Canvas(drawnBitmap);
        this.backgroundCanvas = new Canvas(backgroundBitmap);
        invalidate();
        // Any call discards the previous signature, so the held bitmap is cleared and submission
        // disabled to match the empty pad.
        if (listener != null) {
            SignatureHolder.instance.bitmap = null;
            ((SignatureFragmentCallback) listener).fragment.submitButton.setEnabled(false);
        }
    }

    /**
     * Used to handle user's touch events.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.reset();
                path.moveTo(x, y);
                lastX = x;
                lastY = y;
                break;

            // Track if pointer is down.
            case MotionEvent.ACTION_MOVE:
                // Points closer than 4 px on both axes are skipped, which reduces jitter and path
                // size.
                float dx = Math.abs(x - lastX);
                float dy = Math.abs(y - lastY);
                // Add a bezier-curve to the path to achieve smooth drawing.
                if (dx >= 4 || dy >= 4) {
                    // Use the starting position as the control point for the
                    // curve, sets the end point to be the middle point
                    // between the last point and new point.
                    path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                    lastX = x;
                    lastY = y;
                }
                break;

            case MotionEvent.ACTION_UP:
                // Ends the path at the last accepted point, which the midpoint curves have not yet
                // reached.
                path.lineTo(lastX, lastY);
                // Draw the path to the temp canvas.
                drawCanvas.drawPath(path, strokePaint);
                backgroundCanvas.drawPath(path, backgroundStrokePaint);

                path.reset();

                if (listener != null) {
                    // Exported after every finished stroke, so the holder always reflects the
                    // whole signature drawn so far.
                    SignatureHolder.instance.bitmap = ImageUtils.resizeImageToDesiredResolution(this.backgroundBitmap, 0.2f);
                    ((SignatureFragmentCallback) listener).fragment.submitButton.setEnabled(true);
                }
            // ACTION_UP falls through to here, which only breaks.
            default:
                break;
        }
        invalidate();
        // Returning true claims the gesture so the later move and up events keep arriving.
        return true;
    }

    /**
     * Draws the finished strokes and the path currently being drawn.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Finished strokes come from the bitmap and the stroke in progress from the live path,
        // which is empty between gestures.
        canvas.drawBitmap(drawnBitmap, 0, 0, bitmapPaint);
        canvas.drawPath(path, strokePaint);
    }

    public void setListener(DrawerListener listener) {
        this.listener = listener;
    }
}
