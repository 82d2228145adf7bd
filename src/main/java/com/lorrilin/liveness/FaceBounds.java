/*
 * Holds the guide frame's rectangle and whether it is front-facing; the frame handler chooses
 * distance zones by that flag.
 */
package com.lorrilin.liveness;

import android.graphics.RectF;

public final class FaceBounds {
    public final RectF bounds;
    public final boolean frontFacing;

    public FaceBounds(RectF bounds, boolean frontFacing) {
        this.bounds = bounds;
        this.frontFacing = frontFacing;
    }
}
