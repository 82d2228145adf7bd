/*
 * Shows one card slot that is either empty, with an icon and a title, or filled with a bitmap and
 * a clear button. The constructor inflates the layout into the view itself, reads the optional
 * icon and text attributes, then calls setImage(null) so every card starts empty. Callers fill or
 * clear the card through setImage and hook the clear button through setOnClearButtonClickListener.
 */
package com.ixnolin.faceet.eid.app.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.ixnolin.faceet.eid.R;

/**
 * A card side on the scanner result screen: its icon and title while empty, the image once given.
 */
public class ScannerCardView extends FrameLayout {
    public final ImageView imageView;
    public final TextView titleView;
    public final View clearButton;
    public final Drawable icon;
    /**
     * True while no bitmap is shown; setImage keeps it in step with what the image view displays.
     */
    public boolean empty = true;

    public ScannerCardView(Context context) {
        this(context, null);
    }

    public ScannerCardView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.scanner_card_view, this, true);
        imageView = findViewById(R.id.card_view_image);
        titleView = findViewById(R.id.card_view_title);
        clearButton = findViewById(R.id.clear_image_button);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ScannerCardView);
        try {
            icon = attributes.getDrawable(R.styleable.ScannerCardView_icon);
            String text = attributes.getString(R.styleable.ScannerCardView_text);
            // Without a text attribute the title keeps whatever the inflated layout gives it.
            if (text != null) titleView.setText(text);
        } finally {
            attributes.recycle();
        }
        setImage(null);
    }

    public void setImage(@Nullable Bitmap bitmap) {
        empty = bitmap == null;
        if (empty) {
            // An icon attribute wins; otherwise the generic scan drawable stands in.
            if (icon != null) imageView.setImageDrawable(icon);
            else imageView.setImageResource(R.drawable.ic_scan_white);
        } else {
            imageView.setImageBitmap(bitmap);
        }
        // Title and clear button are never visible together.
        titleView.setVisibility(empty ? VISIBLE : GONE);
        clearButton.setVisibility(empty ? GONE : VISIBLE);
    }

    public void setOnClearButtonClickListener(OnClickListener listener) {
        clearButton.setOnClickListener(listener);
    }
}
