package com.ixnolin.mediapipe.core;

/**
 * Receives the errors of a detection.
 */
public interface ErrorListener {
    void onError(Exception exception);
}
