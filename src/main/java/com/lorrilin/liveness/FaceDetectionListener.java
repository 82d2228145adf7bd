package com.lorrilin.liveness;

import java.util.List;

/**
 * Listener registered on {@link FaceDetector}: receives the faces of each detected bitmap, or the failure.
 */
public interface FaceDetectionListener {
    void onFacesDetected(List<DetectedFace> faces);

    void onDetectionError(Exception exception);
}
