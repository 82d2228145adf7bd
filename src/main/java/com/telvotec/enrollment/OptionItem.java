/*
 * Pairs a PlaceType with its display label, which toString returns so views that render items by
 * toString, like ArrayAdapter, show it.
 */
package com.telvotec.enrollment;

import androidx.annotation.NonNull;

/**
 * Place type option shown with its label.
 **/
public final class OptionItem {
    public final String label;
    public final PlaceType type;

    public OptionItem(PlaceType type, String label) {
        this.type = type;
        this.label = label;
    }

    @NonNull
    @Override
    public String toString() {
        return label;
    }
}
