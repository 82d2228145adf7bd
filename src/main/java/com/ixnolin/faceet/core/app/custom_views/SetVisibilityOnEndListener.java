/*
 * Applies a stored visibility to an AnimatableTextView when an animation ends, through its
 * callSuperSetVisibility helper rather than setVisibility.
 */
package com.ixnolin.faceet.core.app.custom_views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class SetVisibilityOnEndListener extends AnimatorListenerAdapter {

    public final AnimatableTextView textView;
    public final int visibility;

    public SetVisibilityOnEndListener(AnimatableTextView textView, int visibility) {
        this.textView = textView;
        this.visibility = visibility;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // A cancelled animator still lands here, so the stored visibility is applied.
        AnimatableTextView.callSuperSetVisibility(this.textView, visibility);
    }
}
