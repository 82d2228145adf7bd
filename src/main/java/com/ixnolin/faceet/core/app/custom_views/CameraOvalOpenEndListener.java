/*
 * Relays the end of the camera oval's opening animation to the oval view's cameraOvalListener as
 * onStepFinished, and does nothing when no listener is set.
 */
package com.ixnolin.faceet.core.app.custom_views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class CameraOvalOpenEndListener extends AnimatorListenerAdapter {

    public final CameraOvalView ovalView;

    public CameraOvalOpenEndListener(CameraOvalView ovalView) {
        this.ovalView = ovalView;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        CameraOvalCallback listener = this.ovalView.cameraOvalListener;
        if (listener != null) {
            listener.onStepFinished();
        }
    }
}
