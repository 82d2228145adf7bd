/*
 * Back-press handler for the user guide screen; it consumes the press and sends a negative result
 * with no payload to the host FaceetBaseActivity.
 */
package com.ixnolin.faceet.core.app.fragments;

import androidx.activity.OnBackPressedCallback;

import com.ixnolin.faceet.core.app.activities.FaceetBaseActivity;

public final class UserGuideBackPressCallback extends OnBackPressedCallback {
    public final UserGuideFragment fragment;

    public UserGuideBackPressCallback(UserGuideFragment fragment) {
        super(true);
        this.fragment = fragment;
    }

    @Override
    public final void handleOnBackPressed() {
        ((FaceetBaseActivity) fragment.requireActivity()).sendResult(false, null);
    }
}
