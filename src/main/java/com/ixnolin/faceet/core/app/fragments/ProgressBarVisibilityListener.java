/*
 * Applies a deferred visibility to the progress bar layout once its fade-out animation ends;
 * setProgressBarVisibility drops this listener with setListener(null) when a show request
 * interrupts the hide.
 */
package com.ixnolin.faceet.core.app.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class ProgressBarVisibilityListener extends AnimatorListenerAdapter {
    public final VideoRecorderFragment fragment;
    public final int visibility;

    public ProgressBarVisibilityListener(VideoRecorderFragment fragment, int visibility) {
        this.fragment = fragment;
        this.visibility = visibility;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        fragment.progressBarLayout.setVisibility(visibility);
    }
}
