package com.lorrilin.liveness;

/**
 * Listener registered on {@link FaceDetector2}
 */
public interface AnalysisListener {
    void processFaces(java.util.ArrayList faces, android.graphics.Bitmap bitmap);
}
