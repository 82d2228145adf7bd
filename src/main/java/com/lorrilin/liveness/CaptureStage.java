/*
 * Phases of a capture session; frame handling ignores every frame once the phase is FINISHED.
 */
package com.lorrilin.liveness;

public enum CaptureStage {
    BEFORE_START,
    PRE_CAPTURE_START,
    CAPTURE_START,
    PRE_CAPTURE_END,
    CAPTURE_END,
    FINISHED
}
