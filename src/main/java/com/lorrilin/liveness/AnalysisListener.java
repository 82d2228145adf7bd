package com.lorrilin.liveness;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Listener registered on {@link FaceDetector2}
 */
public interface AnalysisListener {
    void processFaces(ArrayList faces, Bitmap bitmap);
}
