/*
 * Forwards every finished edit of a watched field to the fragment, which recomputes whether its
 * submit button is enabled; the before and during callbacks do nothing.
 */
package com.ixnolin.faceet.eid.app.fragments;

import android.text.Editable;
import android.text.TextWatcher;

final public class MelliCardInformationTextWatcher implements TextWatcher {

    public final MelliCardInformationFragment fragment;

    public MelliCardInformationTextWatcher(MelliCardInformationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs once per edit after the text has changed, so the check sees the final text.
        fragment.updateSubmitButton();
    }
}
