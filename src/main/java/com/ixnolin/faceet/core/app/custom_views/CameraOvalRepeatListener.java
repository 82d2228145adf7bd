/*
 * Maps each repeat of an oval animation to onStepFinished.
 */
package com.ixnolin.faceet.core.app.custom_views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class CameraOvalRepeatListener extends AnimatorListenerAdapter {

    public final CameraOvalView ovalView;

    public CameraOvalRepeatListener(CameraOvalView ovalView) {
        this.ovalView = ovalView;
    }

    @Override
    public final void onAnimationRepeat(Animator animation) {
        // Fires on each repeat, not at the final end, so three repeats report three steps; a null
        // listener is skipped.
        CameraOvalCallback listener = this.ovalView.cameraOvalListener;
        if (listener != null) {
            listener.onStepFinished();
        }
    }
}
