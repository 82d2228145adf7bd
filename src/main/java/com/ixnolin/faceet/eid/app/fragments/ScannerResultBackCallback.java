/*
 * Handles back presses on the scanner result screen. If the activity holds a commissionToken, it
 * opens the cancel dialog; otherwise it calls the activity's onCancel.
 */
package com.ixnolin.faceet.eid.app.fragments;

import androidx.activity.OnBackPressedCallback;

import com.ixnolin.faceet.eid.app.activities.EIDBaseActivity;

public final class ScannerResultBackCallback extends OnBackPressedCallback {


    public final ScannerResultFragment fragment;

    public ScannerResultBackCallback(ScannerResultFragment fragment) {
        // Passing true enables the callback from construction, so it intercepts back presses as
        // soon as it is registered.
        super(true);
        this.fragment = fragment;
    }

    @Override
    public void handleOnBackPressed() {
        EIDBaseActivity activity = (EIDBaseActivity) fragment.requireActivity();
        if (activity.commissionToken != null) {
            CancelProcessFragment dialog = new CancelProcessFragment();
            // Each press with a token opens a new dialog under the same tag.
            dialog.show(activity.getSupportFragmentManager(), "cancelFragment");
        } else
            activity.onCancel();
    }
}
