/*
 * Receives the oval's rectangle whenever it is resized, and holds an initial ratio.
 */
package com.ixnolin.faceet.core.app.custom_views;

import android.graphics.RectF;

public interface OvalSizeListener {
    void onOvalSizeChanged(RectF ovalRect);

    void setInitRatio(float ratio);

    float getInitRatio();
}
