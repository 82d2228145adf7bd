package com.ixnolin.faceet.core.app.custom_views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import com.ixnolin.faceet.core.R;

/**
 * A custom button that handles visibility and enabling/disabling with animations.
 *
 * This class extends the Android {@link AppCompatButton} class and animates
 * visibility and enabling/disabling state changes.
 */

public final class RoundedButton extends AppCompatButton {

    /**
     * Durations are read from resources once per instance, in milliseconds.
     */
    public final long visibilityAnimationDuration = getResources().getInteger(R.integer.visibility_animation_duration);
    public final long enableAnimationDuration = getResources().getInteger(R.integer.enable_animation_duration);
    public boolean hideRequested;

    public RoundedButton(@NonNull Context context) {
        this(context, null);
    }

    public RoundedButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Used by the animation listeners to apply the state once the animation ends.
    public static void enableImmediately(RoundedButton button) {
        button.superSetEnabled(true);
    }

    /**
     * Applies the visibility directly, bypassing the animated override.
     */
    public static void applyVisibility(RoundedButton button, int visibility) {
        button.superSetVisibility(visibility);
    }

    /**
     * Sets the enabled state of the button, animating the alpha transition.
     *
     * This method animates the alpha transition of the button when its enabled state changes.
     * If {@code enabled} is true, the button will be fully visible; otherwise, it will be semi-transparent.
     *
     * @param enabled The enabled state of the button.
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Enabling a disabled button is not applied here; it is left to the end listener after the
        // fade-in. Disabling takes effect at once, and the fade to 0.4 follows.
        if (isEnabled() == enabled) {
            super.setEnabled(enabled);
        }
        if (enabled) {
            animate()
                    .alpha(1)
                    .setDuration(enableAnimationDuration)
                    .setListener(new RoundedButtonEndListener(this));
        } else {
            super.setEnabled(false);
            animate()
                    .alpha(0.4f)
                    .setDuration(enableAnimationDuration)
                    .setListener(null);
        }
    }

    /**
     * Sets the visibility of the button, animating the alpha transition.
     *
     * This method animates the alpha transition of the button when its visibility changes.
     * If {@code visibility} is {@link #VISIBLE}, the button will be fully visible; otherwise, it will be hidden.
     *
     * @param visibility The visibility of the button.
     * Possible values are {@link #VISIBLE}, {@link #INVISIBLE}, and {@link #GONE}.
     */
    @Override
    public void setVisibility(final int visibility) {
        // The visibility stays unchanged until a hide animation ends, so VISIBLE is still handled
        // while a hide is pending.
        if (getVisibility() == visibility && !(visibility == VISIBLE && hideRequested)) {
            return;
        }
        if (visibility == VISIBLE) {
            if (hideRequested) {
                animate().setListener(null); // a hide still running must not end by hiding the button
            }
            hideRequested = false;
            // Starts the fade-in from fully transparent, even if a fade-out had only partly run.
            setAlpha(0f);
            super.setVisibility(visibility);
            animate()
                    .alpha(1)
                    .setDuration(visibilityAnimationDuration)
                    .setListener(null);
        } else {
            // The view keeps its current visibility while fading out. The requested value is
            // applied by the listener when the fade ends.
            hideRequested = true;
            animate()
                    .alpha(0)
                    .setDuration(visibilityAnimationDuration)
                    .setListener(new RoundedButtonVisibilityListener(this, visibility));
        }
    }

    private void superSetEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    private void superSetVisibility(int visibility) {
        super.setVisibility(visibility);
    }
}
