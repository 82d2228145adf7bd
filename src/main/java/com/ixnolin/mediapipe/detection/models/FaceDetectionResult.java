/*
 * Immutable pairing of detected faces with the bitmap they came from; FaceDetector reads the
 * bitmap's size to turn the faces' relative coordinates into pixels.
 */
package com.ixnolin.mediapipe.detection.models;

import android.graphics.Bitmap;

import java.util.List;

/**
 * The faces found in one input bitmap.
 */
public final class FaceDetectionResult {
    private final List<Face> faces;
    private final Bitmap inputBitmap;

    public FaceDetectionResult(List<Face> faces, Bitmap inputBitmap) {
        this.faces = faces;
        this.inputBitmap = inputBitmap;
    }

    public List<Face> getFaces() {
        return faces;
    }

    public Bitmap getInputBitmap() {
        return inputBitmap;
    }
}
