/*
 * Frame layout that signals an error by giving its foreground border a red stroke and hides it
 * again with a transparent stroke. It keeps the error flag across instance-state save and restore.
 * showError and clearError restyle the border only when the flag changes.
 */
package com.ixnolin.faceet.eid.app.custom_views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;

import com.ixnolin.faceet.eid.R;

public final class FrameLayoutView extends FrameLayout {
    public boolean inErrorMode = false;

    public FrameLayoutView(@NonNull Context context) {
        super(context);
    }

    public FrameLayoutView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FrameLayoutView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FrameLayoutView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private void setInErrorMode(boolean inError) {
        inErrorMode = inError;

        GradientDrawable border;
        if (inError) {
            // The foreground must be a GradientDrawable or this cast fails; mutate gives this view
            // its own drawable state, so the new stroke does not alter other views loaded from the
            // same resource.
            border = (GradientDrawable) getForeground().mutate();
            // The stroke is 1 dp truncated to whole pixels: 2 px at density 2.75, and 0 px at
            // densities below 1.
            border.setStroke(((int) getResources().getDisplayMetrics().density), AppCompatResources.getColorStateList(getContext(), R.color.faceet_red));
        } else {
            border = (GradientDrawable) getForeground().mutate();
            border.setStroke(((int) getResources().getDisplayMetrics().density), ColorStateList.valueOf(Color.TRANSPARENT));
        }
    }

    public final void clearError() {
        if (!inErrorMode)
            return;
        setInErrorMode(false);
    }

    public final void showError() {
        if (inErrorMode)
            return;
        setInErrorMode(true);
    }

    /**
     * The saved Bundle is unwrapped so the superclass receives its own state; other state types
     * pass through unchanged.
     */
    @Override
    public final void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            setInErrorMode(bundle.getBoolean("hasError"));
            state = bundle.getParcelable("superState");
        }
        super.onRestoreInstanceState(state);
    }

    @Nullable
    @Override
    public final Parcelable onSaveInstanceState() {
        // Wraps the superclass state under "superState" beside the "hasError" flag that restoring
        // reads back.
        Bundle bundle = new Bundle();
        Parcelable superState = super.onSaveInstanceState();
        bundle.putParcelable("superState", superState);
        bundle.putBoolean("hasError", inErrorMode);
        return bundle;
    }
}
