/*
 * Kinds of local capture failure, each tagged with a priority number; three of the kinds share
 * priority 2.
 */
package com.ixnolin.faceet.core.business.models;

public enum LocalFailureError {
    LENS(1),
    MOVE_CLOSE(2),
    OUT_OF_FRAME_3D(2),
    OUT_OF_FRAME_2D(2),
    SENSOR(3),
    SOUND(4);

    public final int priority;

    LocalFailureError(int priority) {
        this.priority = priority;
    }
}
