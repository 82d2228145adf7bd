/*
 * Immutable options built through the nested Builder, which starts at one face and a minimum
 * confidence of 0.5. build copies the builder's current values, so later builder changes leave
 * built options untouched.
 */
package com.ixnolin.mediapipe.detection.models;

/**
 * Options of the face detection: how many faces are kept and the lowest score a face may have.
 */
public final class FaceDetectionOptions {
    private final int maxNumberOfFaces;
    private final float minConfidence;

    private FaceDetectionOptions(Builder builder) {
        this.maxNumberOfFaces = builder.maxNumberOfFaces;
        this.minConfidence = builder.minConfidence;
    }

    public int getMaxNumberOfFaces() {
        return maxNumberOfFaces;
    }

    public float getMinConfidence() {
        return minConfidence;
    }

    public static final class Builder {
        private int maxNumberOfFaces = 1;
        private float minConfidence = 0.5f;

        /**
         * No range check is made here or in setMinConfidence; values pass through as given.
         */
        public Builder setMaxNumberOfFaces(int maxNumberOfFaces) {
            this.maxNumberOfFaces = maxNumberOfFaces;
            return this;
        }

        public Builder setMinConfidence(float minConfidence) {
            this.minConfidence = minConfidence;
            return this;
        }

        public FaceDetectionOptions build() {
            return new FaceDetectionOptions(this);
        }
    }
}
