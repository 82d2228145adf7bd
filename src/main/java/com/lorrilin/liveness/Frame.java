/*
 * Pairs a camera bitmap with its rotation in degrees. processFrame rotates the bitmap by this
 * amount before detection unless it is 0 or 360.
 */
package com.lorrilin.liveness;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

/**
 * Wrapper class for frame info (bitmap & rotation)
 */
public final class Frame {

    public final Bitmap bitmap;
    public final float rotation;

    public Frame(@NonNull final Bitmap bitmap, float rotation) {
        this.bitmap = bitmap;
        this.rotation = rotation;
    }
}
