/*
 * Holds one detector hit (its type, score and pixel box) and gives a compact text form for logs.
 */
package com.ixnolin.cardscanner.models;

import android.graphics.RectF;

import java.util.Locale;

public class Recognition {

    public final RecognitionType type;

    public final Float confidence;

    public final RectF location;

    public Recognition(final RecognitionType type, final Float confidence, final RectF location) {
        this.type = type;
        this.confidence = confidence;
        this.location = location;
    }

    public Float getConfidence() {
        return confidence;
    }

    public RectF getLocation() {
        return location;
    }

    public RecognitionType getType() {
        return type;
    }

    @Override
    public String toString() {
        String resultString = "";
        if (type != null) {
            resultString += type.name() + " ";
        }
        if (confidence != null) {
            // A confidence of 0.873 prints as (87.3%), formatted in English whatever the device
            // locale.
            resultString += String.format(Locale.ENGLISH, "(%.1f%%) ", confidence * 100.0f);
        }
        if (location != null) {
            resultString += "[ l:" + getLocation().left + ", t:" + getLocation().top + ", r:" + getLocation().right + ", b:" + getLocation().bottom + "]";
        }
        // Trim removes the trailing space left when the box is null.
        return resultString.trim();
    }

}
