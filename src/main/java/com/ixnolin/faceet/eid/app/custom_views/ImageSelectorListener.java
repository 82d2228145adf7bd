package com.ixnolin.faceet.eid.app.custom_views;

import android.graphics.Bitmap;

/**
 * What the user picks in the {@link ImageSelectorBottomSheet}: the card camera or an image from the gallery.
 */
public interface ImageSelectorListener {
    void onScannerRequested();

    void onImageSelected(Bitmap bitmap);
}
