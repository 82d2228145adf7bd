package com.ixnolin.mediapipe.core;

/**
 * Receives the result of a detection.
 *
 * @param <T> the result type
 */
public interface ResultListener<T> {
    void run(T result);
}
