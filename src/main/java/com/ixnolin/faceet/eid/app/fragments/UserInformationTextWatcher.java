package com.ixnolin.faceet.eid.app.fragments;

import android.text.Editable;
import android.text.TextWatcher;

public final class UserInformationTextWatcher implements TextWatcher {

    public final UserInformationFragment fragment;

    public UserInformationTextWatcher(UserInformationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        boolean isVisible = charSequence.length() == 10;
        fragment.zipCodeInquiryButton.setEnabled(isVisible);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
