/*
 * Checkbox that switches its button tint between an error colour and its normal colour, and keeps
 * that error flag across instance-state save and restore. showError and clearError retint only
 * when the flag actually changes.
 */
package com.ixnolin.faceet.eid.app.custom_views;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.ixnolin.faceet.eid.R;

public class CheckBoxView extends AppCompatCheckBox {
    public boolean inErrorMode = false;

    public CheckBoxView(@NonNull Context context) {
        super(context);
    }

    public CheckBoxView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The tint is applied through CompoundButtonCompat so it also takes effect on older platform
     * versions.
     */
    private void setInErrorMode(boolean inError) {
        inErrorMode = inError;
        CompoundButtonCompat.setButtonTintList(this, AppCompatResources.getColorStateList(getContext(),
                inError ? R.color.faceet_red : R.color.check_box_color));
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
     * The saved Bundle is unwrapped so the superclass receives the state it produced itself; a
     * state that is not a Bundle is passed on unchanged.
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
        // Wraps the superclass state under "superState" beside the "hasError" flag, the layout
        // that onRestoreInstanceState reads back.
        Bundle bundle = new Bundle();
        Parcelable superState = super.onSaveInstanceState();
        bundle.putParcelable("superState", superState);
        bundle.putBoolean("hasError", inErrorMode);
        return bundle;
    }
}
