/*
 * Enables the zip code inquiry button only while the edited text is exactly 10 characters long,
 * checked on every change.
 */
package com.ixnolin.faceet.eid.app.fragments;

import android.text.Editable;
import android.text.TextWatcher;

public final class UserInformationTextWatcher implements TextWatcher {

    public final UserInformationFragment fragment;

    public UserInformationTextWatcher(UserInformationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Uses the s passed to onTextChanged: 9 or 11 characters disable the button, and only 10
        // enables it.
        boolean isZipCodeComplete = s.length() == 10;
        fragment.zipCodeInquiryButton.setEnabled(isZipCodeComplete);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
