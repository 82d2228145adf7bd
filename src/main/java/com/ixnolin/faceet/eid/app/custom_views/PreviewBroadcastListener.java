package com.ixnolin.faceet.eid.app.custom_views;

import android.content.Intent;

import com.ixnolin.faceet.eid.app.broadcasts.BroadcastListener;

/**
 * A broadcast (a capture key) asks the preview's listener to take the picture.
 */
public final class PreviewBroadcastListener implements BroadcastListener {
    public final CameraPreview preview;

    public PreviewBroadcastListener(CameraPreview preview) {
        this.preview = preview;
    }

    @Override
    public void onReceive(Intent intent) {
        if (preview.previewListener != null)
            preview.previewListener.onCaptureRequested();
    }
}
