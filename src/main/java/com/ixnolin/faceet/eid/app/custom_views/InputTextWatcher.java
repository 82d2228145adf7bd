/*
 * Fades the clear button of an InputTextView out when its text empties and back in when text
 * returns, and clears any shown error after an edit.
 */
package com.ixnolin.faceet.eid.app.custom_views;

import android.text.Editable;
import android.text.TextWatcher;

public final class InputTextWatcher implements TextWatcher {

    public final InputTextView inputView;

    public InputTextWatcher(InputTextView inputView) {
        this.inputView = inputView;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start,
                                  int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start,
                              int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() == 0) {
            inputView.clearButton.animate().alpha(0).setDuration(inputView.hideDuration);
        } else {
            // A fade-in starts only from an alpha of exactly 0, so a button that is already
            // visible or partly faded is not animated again.
            if (inputView.clearButton.getAlpha() == 0)
                inputView.clearButton.animate().alpha(1).setDuration(inputView.showDuration);
        }

        if (inputView.errorShown) {
            inputView.clearError();
            inputView.clearFocus();
            inputView.requestFocus();
        }
    }
}
