/*
 * Sizes a ProgressButtonView's progress drawable from the button's height once the button has been
 * laid out.
 */
package com.ixnolin.faceet.eid.app.custom_views;

import android.view.ViewTreeObserver;

public final class ProgressButtonLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final ProgressButtonView button;

    public ProgressButtonLayoutListener(ProgressButtonView button) {
        this.button = button;
    }

    @Override
    public void onGlobalLayout() {
        // Unregisters itself so this runs only at the first layout pass.
        button.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        int buttonHeight = button.getHeight();

        // A height of 96 gives radius 24 and bounds 0,32,32,64: a square one third of the height,
        // centred vertically.
        button.progressDrawable.setCenterRadius(buttonHeight / 4);
        button.progressDrawable.setBounds(0, buttonHeight / 3, buttonHeight / 3, buttonHeight * 2 / 3);
    }
}
