package com.lorrilin.liveness;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.List;

/**
 * A face found in a frame, in the frame's pixels: its bounds, the share of the frame it covers and its key points.
 */
public final class DetectedFace {
    public final RectF bounds;
    public final float distance;
    public final List<PointF> landmarks;

    public DetectedFace(RectF bounds, float distance, List<PointF> landmarks) {
        this.bounds = bounds;
        this.distance = distance;
        this.landmarks = landmarks;
    }
}
