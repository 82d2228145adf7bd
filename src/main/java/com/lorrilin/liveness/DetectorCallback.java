package com.lorrilin.liveness;

public final class DetectorCallback implements FaceDetectionListener {

    public final DetectionPipeline pipeline;

    public DetectorCallback(DetectionPipeline detectionPipeline) {
        this.pipeline = detectionPipeline;
    }
}
