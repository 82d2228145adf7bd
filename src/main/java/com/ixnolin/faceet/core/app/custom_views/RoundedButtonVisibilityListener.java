/*
 * Defers a visibility change on a RoundedButton until its animation ends.
 */
package com.ixnolin.faceet.core.app.custom_views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class RoundedButtonVisibilityListener extends AnimatorListenerAdapter {

    public final RoundedButton button;
    /**
     * View visibility constant captured when the animation is set up.
     */
    public final int visibility;

    public RoundedButtonVisibilityListener(RoundedButton button, int visibility) {
        this.button = button;
        this.visibility = visibility;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // Also runs after a cancel, which still ends the animator.
        RoundedButton.applyVisibility(this.button, visibility);
    }
}
