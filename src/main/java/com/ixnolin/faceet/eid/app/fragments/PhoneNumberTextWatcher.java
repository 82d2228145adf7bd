/*
 * After each edit, enables the submit button only when the phone input holds at least 10
 * characters; the other two callbacks do nothing.
 */
package com.ixnolin.faceet.eid.app.fragments;

import android.text.Editable;
import android.text.TextWatcher;

public final class PhoneNumberTextWatcher implements TextWatcher {

    public final PhoneNumberFragment fragment;

    public PhoneNumberTextWatcher(PhoneNumberFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Counts characters, not digits, in the input's current text: 9 leaves the button
        // disabled, while 10 or 11 enable it.
        fragment.submitButton.setEnabled(fragment.phoneInput.getText().length() >= 10);
    }
}
