package com.ixnolin.faceet.core.app.custom_views;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.ixnolin.faceet.core.R;

/**
 * A text view that fades out and back in when its text changes, and slides and fades when its
 * visibility changes.
 */
public final class AnimatableTextView extends AppCompatTextView {
    public final int visibilityAnimationDuration;
    public final int fadeTextAnimationDuration;
    public AnimatorSet animatorSet;
    public boolean hideRequested;

    public AnimatableTextView(@NonNull Context context) {
        this(context, null);
    }

    // Lets the visibility end listener reach the superclass implementation
    public static void callSuperSetVisibility(AnimatableTextView view, int visibility) {
        view.superSetVisibility(visibility);
    }

    public AnimatableTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnimatableTextView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        visibilityAnimationDuration = getResources().getInteger(R.integer.visibility_animation_duration);
        fadeTextAnimationDuration = getResources().getInteger(R.integer.fade_text_view_animation_duration);
    }

    /**
     * Setting the same text again is ignored, so repeated calls do not restart the fade.
     */
    public void setTextWithAnimation(@NonNull CharSequence text) {
        if (text.equals(getText()))
            return;
        if (animatorSet != null && animatorSet.isRunning())
            animatorSet.end(); // the fade still running sets its text first, then this text fades in
        if (animatorSet == null || !animatorSet.isRunning()) {
            animatorSet = new AnimatorSet();
            //Alpha 255 to 0 ValueAnimator
            ValueAnimator textAlphaAnimation = ValueAnimator.ofInt(255, 0);
            // Each half of the fade takes half the duration. For example, 400 ms gives 200 ms out
            // and 200 ms in; integer division drops an odd millisecond.
            textAlphaAnimation.setDuration(fadeTextAnimationDuration / 2);
            textAlphaAnimation.addUpdateListener(animation -> {
                int alpha = (int) animation.getAnimatedValue();
                setTextColor(getTextColors().withAlpha(alpha));
            });
            // The new text is applied at the fully transparent point between the two halves.
            textAlphaAnimation.addListener(new SetTextOnEndListener(this, text));

            //Alpha 0 to 255 ValueAnimator
            ValueAnimator textAlphaRevertAnimation = ValueAnimator.ofInt(0, 255);
            textAlphaRevertAnimation.setDuration(fadeTextAnimationDuration / 2);
            textAlphaRevertAnimation.addUpdateListener(animation ->
            {
                int alpha = (int) animation.getAnimatedValue();
                setTextColor(getTextColors().withAlpha(alpha));
            });

            animatorSet.playSequentially(textAlphaAnimation, textAlphaRevertAnimation);
            animatorSet.start();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Repeating the current visibility is skipped, except VISIBLE while a hide is running,
        // which has to cancel that hide.
        if (getVisibility() == visibility && !(visibility == View.VISIBLE && hideRequested))
            return;
        if (visibility == View.VISIBLE) {
            if (hideRequested)
                animate().setListener(null); // a hide still running must not end by hiding the view
            hideRequested = false;
            // The view starts 30 px above its resting position and slides down while fading in.
            float y = getY();
            setY(y - 30f);
            setAlpha(0f);
            super.setVisibility(visibility);
            animate().y(y).setDuration(visibilityAnimationDuration)
                    .setListener(null);
            animate().alpha(1).setDuration(visibilityAnimationDuration)
                    .setListener(null);
        } else {
            // The flag marks a hide in progress. Visibility itself changes only when the fade-out
            // ends, through the listener.
            hideRequested = true;
            animate().alpha(0).setDuration(visibilityAnimationDuration)
                    .setListener(new SetVisibilityOnEndListener(this, visibility));
        }

    }

    private void superSetVisibility(int visibility) {
        super.setVisibility(visibility);
    }
}
