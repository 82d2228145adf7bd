/*
 * Re-enables a RoundedButton through its static helper once an animation ends.
 */
package com.ixnolin.faceet.core.app.custom_views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class RoundedButtonEndListener extends AnimatorListenerAdapter {

    public final RoundedButton button;

    public RoundedButtonEndListener(RoundedButton button) {
        this.button = button;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // Android also calls onAnimationEnd after a cancel, so the button is enabled either way.
        RoundedButton.enableImmediately(this.button);
    }
}
