/*
 * Receives preview frames as bitmaps with a rotation in degrees, plus user-visible errors.
 */
package com.ixnolin.faceet.core.app.custom_views;

import android.graphics.Bitmap;

import com.lorrilin.liveness.UserVisibleException;

public interface PreviewListener {
    void onPreviewFrame(Bitmap bitmap, int degrees);

    void reportError(UserVisibleException exception);
}
