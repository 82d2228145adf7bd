package com.ixnolin.faceet.core.app.fragments;

import androidx.activity.OnBackPressedCallback;

/**
 * Enabled from construction, so every back press stops here and does nothing.
 */
public final class ConsumingBackPressCallback extends OnBackPressedCallback {
    public ConsumingBackPressCallback() {
        super(true);
    }

    @Override
    public final void handleOnBackPressed() {
        // the back press is consumed and ignored
    }
}
