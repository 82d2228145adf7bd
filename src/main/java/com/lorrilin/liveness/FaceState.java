package com.lorrilin.liveness;

/**
 * Enum representing various face states during analysis.
 */
public enum FaceState {
    /**
     * Only NEED_STEADY advances the analyzer's steady count; every other state resets it.
     */
    NOT_EXIST,
    CLOSE,
    NOT_TOO_CLOSE,
    AWAY,
    NOT_CENTER,
    ASKEW,
    NEED_STEADY,
    UNKNOWN
}
