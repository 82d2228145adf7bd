/*
 * Swaps an AnimatableTextView's text only once an animation finishes, so the old text stays during
 * it.
 */
package com.ixnolin.faceet.core.app.custom_views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class SetTextOnEndListener extends AnimatorListenerAdapter {

    public final AnimatableTextView textView;
    public final CharSequence text;

    public SetTextOnEndListener(AnimatableTextView textView, CharSequence text) {
        this.textView = textView;
        this.text = text;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // Also reached after a cancel, so the new text is still applied.
        this.textView.setText(this.text);
    }
}
