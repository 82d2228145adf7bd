/*
 * Immutable anchor box given by its center and size, with all four values stored as floats.
 */
package com.norrevia;

public final class Anchor {
    public final float xCenter;
    public final float yCenter;
    public final float width;
    public final float height;

    public Anchor(float xCenter, float yCenter, float width, float height) {
        this.xCenter = xCenter;
        this.yCenter = yCenter;
        this.width = width;
        this.height = height;
    }
}
