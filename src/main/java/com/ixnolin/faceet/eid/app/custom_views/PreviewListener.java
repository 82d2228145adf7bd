package com.ixnolin.faceet.eid.app.custom_views;

/**
 * Listens to a {@link CameraPreview}: asked to take the picture.
 */
public interface PreviewListener {
    void onCaptureRequested();
}
