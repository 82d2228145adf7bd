/*
 * Swaps a button's text for an animated circular spinner while a request runs, then puts the text
 * back afterwards. The constructor styles the spinner from the progressStyle and progressColor
 * attributes and makes the view the drawable's callback. If those attributes are missing, it uses
 * the default style and the button's text colour. setInProgress starts or stops the animation and
 * asks for a redraw, and onDraw paints the spinner centred horizontally over the emptied button.
 */
package com.ixnolin.faceet.eid.app.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.ixnolin.faceet.eid.R;

/**
 * A button that shows a spinning progress in place of its text while its request runs.
 */
public class ProgressButtonView extends AppCompatButton {
    public final CircularProgressDrawable progressDrawable;
    public boolean inProgress;
    public CharSequence text;

    public ProgressButtonView(Context context) {
        this(context, null);
    }

    public ProgressButtonView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        progressDrawable = new CircularProgressDrawable(context);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ProgressButtonView);
        try {
            progressDrawable.setStyle(attributes.getInt(R.styleable.ProgressButtonView_progressStyle, CircularProgressDrawable.DEFAULT));
            progressDrawable.setColorSchemeColors(attributes.getColor(R.styleable.ProgressButtonView_progressColor, getCurrentTextColor()));
        } finally {
            attributes.recycle();
        }
        progressDrawable.setCallback(this);
        getViewTreeObserver().addOnGlobalLayoutListener(new ProgressButtonLayoutListener(this));
    }

    public void setInProgress(boolean inProgress) {
        // Returning on an unchanged state matters: a second true would otherwise save the already
        // blank text and lose the real one.
        if (this.inProgress == inProgress) return;
        this.inProgress = inProgress;
        // Clicks are blocked for as long as the spinner shows.
        setClickable(!inProgress);
        if (inProgress) {
            text = getText();
            setText("");
            progressDrawable.start();
        } else {
            progressDrawable.stop();
            setText(text);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (inProgress) {
            int save = canvas.save();
            // Centres horizontally only: a 300 px wide button with 60 px wide spinner bounds
            // shifts by (300 - 60) / 2 = 120.
            canvas.translate((getWidth() - progressDrawable.getBounds().width()) / 2f, 0);
            progressDrawable.draw(canvas);
            canvas.restoreToCount(save);
        }
    }

    @Override
    protected boolean verifyDrawable(@NonNull Drawable who) {
        // Without accepting the spinner here, the animation's invalidation requests would not
        // redraw the view.
        return who == progressDrawable || super.verifyDrawable(who);
    }
}
