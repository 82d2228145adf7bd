/*
 * Bridges the detector's listener callbacks into DetectionPipeline's current pendingResult future,
 * completing it with the faces or failing it with the error, which unblocks detectBitmap.
 */
package com.lorrilin.liveness;

import java.util.List;

public final class DetectorCallback implements FaceDetectionListener {

    public final DetectionPipeline pipeline;

    public DetectorCallback(DetectionPipeline detectionPipeline) {
        this.pipeline = detectionPipeline;
    }

    @Override
    public void onFacesDetected(List<DetectedFace> faces) {
        this.pipeline.pendingResult.onNext(faces);
        this.pipeline.pendingResult.onComplete();
    }

    @Override
    public void onDetectionError(Exception exception) {
        this.pipeline.pendingResult.onError(exception);
    }
}
