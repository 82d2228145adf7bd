/*
 * Turns the end of an oval animation into the oval's onStart callback.
 */
package com.ixnolin.faceet.core.app.custom_views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class CameraOvalEndListener extends AnimatorListenerAdapter {

    public final CameraOvalView ovalView;

    public CameraOvalEndListener(CameraOvalView ovalView) {
        this.ovalView = ovalView;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // The listener is read when the animation ends rather than when this object is built, so
        // one set later still hears it; null skips the call.
        CameraOvalCallback listener = this.ovalView.cameraOvalListener;
        if (listener != null) {
            listener.onStart();
        }
    }
}
