/*
 * Shows a titled status indicator whose icon area switches among a static icon, a looping pending
 * animation and a one-shot success or failure animation. The constructor finds these views by
 * position in the inflated layout, applies the text and optional text size attributes, and puts
 * the view in PENDING. setStatus then shows exactly one of the three views for each status and
 * starts the matching animation where there is one.
 */
package com.ixnolin.faceet.core.app.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.ixnolin.faceet.core.R;

public final class ProgressStatusView extends ConstraintLayout {
    public final AppCompatImageView staticIcon;
    public final LottieAnimationView pendingAnimation;
    public final LottieAnimationView resultAnimation;

    /**
     * Null only until the constructor's setStatus call, so that first call is never skipped as a
     * duplicate.
     */
    public ProgressStatus status;

    public ProgressStatusView(@NonNull Context context) {
        this(context, null);
    }

    public ProgressStatusView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressStatusView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ProgressStatusView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.progress_status_view, this, true);
        // The progress_status_view layout fixes these positions: child 0 is the title, and child 1
        // is a FrameLayout holding the icon, the pending animation and the result animation in
        // that order. Reordering the layout breaks these casts.
        final AppCompatTextView titleView = (AppCompatTextView) getChildAt(0);
        staticIcon = (AppCompatImageView) ((FrameLayout) getChildAt(1)).getChildAt(0);
        pendingAnimation = (LottieAnimationView) ((FrameLayout) getChildAt(1)).getChildAt(1);
        resultAnimation = (LottieAnimationView) ((FrameLayout) getChildAt(1)).getChildAt(2);
        final TypedArray typedArray = context
                .getTheme()
                .obtainStyledAttributes(attrs, R.styleable.ProgressStatusView, defStyleAttr, defStyleRes);
        try {
            final String title = typedArray.getString(R.styleable.ProgressStatusView_android_text);
            // getDimensionPixelOffset truncates to whole pixels and returns the -1 default when
            // the attribute is absent; in that case the text view keeps its own size.
            final float textSize = typedArray.getDimensionPixelOffset(R.styleable.ProgressStatusView_android_textSize, -1);
            titleView.setText(title);
            if (textSize != -1) {
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        } finally {
            typedArray.recycle();
        }
        // Set before the first status so that the pending animation loops whenever LOADING starts
        // it.
        pendingAnimation.setRepeatCount(LottieDrawable.INFINITE);
        setStatus(ProgressStatus.PENDING);
    }

    public ProgressStatus getCurrentStatus() {
        return status;
    }

    public void setStatus(final ProgressStatus progressStatus) {
        // Repeating the current status does nothing, so a running animation is not restarted. Null
        // must not be passed, because switching on a null enum throws NullPointerException.
        if (progressStatus == status) {
            return;
        }
        // set up visibility and animation by state changes
        this.status = progressStatus;
        switch (progressStatus) {
            case LOADING:
                staticIcon.setVisibility(INVISIBLE);
                pendingAnimation.setVisibility(VISIBLE);
                resultAnimation.setVisibility(INVISIBLE);
                // Playback starts only if it is not already running, so the loop is not reset.
                if (!pendingAnimation.isAnimating()) {
                    pendingAnimation.playAnimation();
                }
                break;
            case OK:
                staticIcon.setVisibility(INVISIBLE);
                pendingAnimation.setVisibility(INVISIBLE);
                resultAnimation.setVisibility(VISIBLE);
                resultAnimation.cancelAnimation(); // a failure animation still playing gives way to this one
                if (!resultAnimation.isAnimating()) {
                    // setAnimation swaps the asset on the one shared result view, so OK and NOT_OK
                    // reuse that view and only the most recently requested result plays.
                    resultAnimation.setAnimation(R.raw.success_animation);
                    resultAnimation.playAnimation();
                }
                break;
            case NOT_OK:
                staticIcon.setVisibility(INVISIBLE);
                pendingAnimation.setVisibility(INVISIBLE);
                resultAnimation.setVisibility(VISIBLE);
                resultAnimation.cancelAnimation(); // a success animation still playing gives way to this one
                if (!resultAnimation.isAnimating()) {
                    resultAnimation.setAnimation(R.raw.failed_animation);
                    resultAnimation.playAnimation();
                }
                break;
            // PENDING only changes visibility and starts no animation.
            case PENDING:
                staticIcon.setVisibility(VISIBLE);
                pendingAnimation.setVisibility(INVISIBLE);
                resultAnimation.setVisibility(INVISIBLE);
                break;
        }
    }
}
