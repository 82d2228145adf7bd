/*
 * Keeps the recorder fragment's isBannerActive flag in step with the hint banner's fade-out
 * animation, which it reaches through the HintFadeAnimatorListener that created it. Both start
 * callbacks set the flag. Cancel, pause and both end callbacks clear it, so showBannerToUser
 * accepts a new message only once the fade-out has stopped.
 */
package com.ixnolin.faceet.core.app.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class BannerAnimatorListener extends AnimatorListenerAdapter {
    /**
     * Held only for its fragment field, whose isBannerActive flag VideoRecorderFragment.hideBanner
     * and showBannerToUser also write.
     */
    public final HintFadeAnimatorListener hintListener;

    public BannerAnimatorListener(HintFadeAnimatorListener hintListener) {
        this.hintListener = hintListener;
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
        super.onAnimationCancel(animation);
        hintListener.fragment.isBannerActive = false;
    }

    @Override
    public final void onAnimationEnd(Animator animation, boolean isReverse) {
        super.onAnimationEnd(animation, isReverse);
        hintListener.fragment.isBannerActive = false;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        hintListener.fragment.isBannerActive = false;
    }

    @Override
    public final void onAnimationPause(Animator animation) {
        super.onAnimationPause(animation);
        hintListener.fragment.isBannerActive = false;
    }

    @Override
    public final void onAnimationStart(Animator animation, boolean isReverse) {
        super.onAnimationStart(animation, isReverse);
        hintListener.fragment.isBannerActive = true;
    }

    @Override
    public final void onAnimationStart(Animator animation) {
        super.onAnimationStart(animation);
        hintListener.fragment.isBannerActive = true;
    }
}
