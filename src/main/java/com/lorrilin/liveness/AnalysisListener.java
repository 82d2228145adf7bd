package com.lorrilin.liveness;

/**
 * Listener registered on {@link FaceDetector2}
 */
public interface AnalysisListener {
}
