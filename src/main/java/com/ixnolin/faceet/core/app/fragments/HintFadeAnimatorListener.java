/*
 * Runs when the banner's fade-in ends and chains the fade-out: after 1500 ms the hint layout fades
 * to alpha 0 over 500 ms, and a BannerAnimatorListener clears isBannerActive when that stops.
 */
package com.ixnolin.faceet.core.app.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class HintFadeAnimatorListener extends AnimatorListenerAdapter {
    public final VideoRecorderFragment fragment;

    public HintFadeAnimatorListener(VideoRecorderFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        fragment.hintLayout.animate()
                .alpha(0f)
                .setDuration(500)
                .setStartDelay(1500)
                .setListener(new BannerAnimatorListener(this))
                .start();
    }
}
