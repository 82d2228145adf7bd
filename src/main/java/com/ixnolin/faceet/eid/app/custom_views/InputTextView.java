package com.ixnolin.faceet.eid.app.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.ixnolin.faceet.eid.R;

/**
 * A titled text field with a clear button; its title turns red while an error is shown.
 */
public class InputTextView extends LinearLayout {
    public final TextView titleView;
    public final EditText editText;
    public final View clearButton;
    public final long hideDuration;
    public final long showDuration;
    public boolean errorShown;

    public InputTextView(Context context) {
        this(context, null);
    }

    public InputTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.input_text_view, this, true);
        titleView = findViewById(R.id.title);
        editText = findViewById(R.id.input);
        clearButton = findViewById(R.id.clear_button);
        hideDuration = getResources().getInteger(R.integer.title_fade_out_duration);
        showDuration = getResources().getInteger(R.integer.title_fade_in_duration);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.InputTextView);
        try {
            if (attributes.hasValue(R.styleable.InputTextView_android_textSize))
                editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, attributes.getDimension(R.styleable.InputTextView_android_textSize, 0));
            editText.setFocusable(attributes.getBoolean(R.styleable.InputTextView_android_focusable, true));
            editText.setMaxLines(attributes.getInt(R.styleable.InputTextView_android_maxLines, 1));
            int maxLength = attributes.getInt(R.styleable.InputTextView_android_maxLength, -1);
            if (maxLength >= 0) editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
            int inputType = attributes.getInt(R.styleable.InputTextView_android_inputType, InputType.TYPE_CLASS_TEXT);
            if (attributes.getBoolean(R.styleable.InputTextView_isNumeric, false)) inputType = InputType.TYPE_CLASS_NUMBER;
            editText.setInputType(inputType);
            editText.setImeOptions(attributes.getInt(R.styleable.InputTextView_android_imeOptions, 0));
            editText.setTextAlignment(attributes.getInt(R.styleable.InputTextView_android_textAlignment, TEXT_ALIGNMENT_GRAVITY));
            String title = attributes.getString(R.styleable.InputTextView_title);
            if (title != null) setTitle(title);
        } finally {
            attributes.recycle();
        }
        clearButton.setAlpha(0);
        clearButton.setOnClickListener(v -> editText.setText(""));
        editText.addTextChangedListener(new InputTextWatcher(this));
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public boolean hasText() {
        return editText.getText().length() > 0;
    }

    public void showError() {
        errorShown = true;
        titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.faceet_red));
    }

    public void clearError() {
        errorShown = false;
        titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.faceet_text_color));
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        editText.setOnEditorActionListener(listener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        editText.setEnabled(enabled);
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        return editText.requestFocus(direction, previouslyFocusedRect);
    }
}
