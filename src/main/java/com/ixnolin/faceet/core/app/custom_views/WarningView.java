/*
 * Builds a warning block from a layout that holds a title and hint pair and a looping Lottie
 * animation. The texts and optional pixel text sizes come from XML attributes, and callers can
 * replace either text later. Every constructor overload funnels into the four-argument one, which
 * does all the setup.
 */
package com.ixnolin.faceet.core.app.custom_views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.ixnolin.faceet.core.R;

public class WarningView extends ConstraintLayout {

    public final AppCompatTextView titleView;
    public final AppCompatTextView hintView;

    public WarningView(@NonNull Context context) {
        this(context, null);
    }

    public WarningView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WarningView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public WarningView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view makes the layout's roots its direct children, which the index
        // lookups below depend on.
        layoutInflater.inflate(R.layout.warning_view, this, true);
        // Child 0 must be a LinearLayoutCompat whose first two children are text views, and child
        // 1 the animation; reordering the layout breaks these casts with a ClassCastException.
        titleView = (AppCompatTextView) ((LinearLayoutCompat) getChildAt(0)).getChildAt(0);
        hintView = (AppCompatTextView) ((LinearLayoutCompat) getChildAt(0)).getChildAt(1);
        LottieAnimationView lottieAnimationView = (LottieAnimationView) getChildAt(1);
        Resources.Theme theme = context.getTheme();
        TypedArray typedArray = theme.obtainStyledAttributes(attrs, R.styleable.WarningView, defStyleAttr, defStyleRes);
        try {
            String title = typedArray.getString(R.styleable.WarningView_title);
            String hint = typedArray.getString(R.styleable.WarningView_hint);
            // -1 marks an absent attribute; the pixel offset is an int widened to float for
            // setTextSize.
            float titleTextSize = typedArray.getDimensionPixelOffset(R.styleable.WarningView_titleTextSize, -1);
            float hintTextSize = typedArray.getDimensionPixelOffset(R.styleable.WarningView_hintTextSize, -1);
            titleView.setText(title);
            hintView.setText(hint);
            if (titleTextSize != -1) {
                // COMPLEX_UNIT_PX because the value is already in pixels; the default sp unit
                // would scale it again.
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
            }
            if (hintTextSize != -1) {
                hintView.setTextSize(TypedValue.COMPLEX_UNIT_PX, hintTextSize);
            }
        } finally {
            // Recycled in finally so the TypedArray is returned even if a setter throws.
            typedArray.recycle();
        }
        // Loops without end and starts at once; nothing in this class stops it.
        lottieAnimationView.setRepeatCount(ValueAnimator.INFINITE);
        lottieAnimationView.playAnimation();
    }

    public void setHint(String hint) {
        hintView.setText(hint);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
