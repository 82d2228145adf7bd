package com.ixnolin.mediapipe.detection.models;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.List;

/**
 * A detected face: its score, its box and its six key points (right eye, left eye, nose tip, mouth centre,
 * right ear tragion, left ear tragion), all relative to the input image (0..1).
 */
public final class Face {
    private final float score;
    private final RectF relativeCoordinate;
    private final List<PointF> relativeKeyPoints;

    public Face(float score, RectF relativeCoordinate, List<PointF> relativeKeyPoints) {
        this.score = score;
        this.relativeCoordinate = relativeCoordinate;
        this.relativeKeyPoints = relativeKeyPoints;
    }

    public float getScore() {
        return score;
    }

    public RectF getRelativeCoordinate() {
        return relativeCoordinate;
    }

    public List<PointF> getRelativeKeyPoints() {
        return relativeKeyPoints;
    }
}
