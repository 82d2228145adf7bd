/*
 * Keeps an item selector's search box and list in step: after each edit it shows the clear button
 * only while text is present, then refilters the fragment's items using the digit-normalized
 * query.
 */
package com.ixnolin.faceet.eid.app.fragments;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.telvotec.enrollment.DigitsNormalizer;

final public class ItemSelectorTextWatcher implements TextWatcher {
    public final ItemSelectorFragment fragment;

    public ItemSelectorTextWatcher(ItemSelectorFragment fragment) {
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
        // INVISIBLE rather than GONE, so an empty field hides the button but keeps its layout
        // space.
        fragment.searchClearButton
                .setVisibility(s.length() == 0 ? View.INVISIBLE : View.VISIBLE);
        fragment.filterItems(DigitsNormalizer.normalize(s.toString()));
    }
}
