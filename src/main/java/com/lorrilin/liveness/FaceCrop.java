package com.lorrilin.liveness;

import android.graphics.Bitmap;
import android.graphics.RectF;

import androidx.annotation.NonNull;

/**
 * Wrapper class for face bitmaps plus their bounds
 */
public final class FaceCrop {

    public final Bitmap bitmap;
    public final RectF bounds;

    /**
     * Keeps the given bitmap and bounds by reference, so later changes to them show here.
     */
    public FaceCrop(@NonNull final Bitmap bitmap, @NonNull final RectF bounds) {
        this.bitmap = bitmap;
        this.bounds = bounds;
    }
}
