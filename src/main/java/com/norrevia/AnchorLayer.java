/*
 * Pairs a stride with a scale; of takes the scale first, while the constructor takes the stride
 * first.
 */
package com.norrevia;

public final class AnchorLayer {
    public final int stride;
    public final double scale;

    public static AnchorLayer of(double scale, int stride) {
        return new AnchorLayer(stride, scale);
    }

    public AnchorLayer(int stride, double scale) {
        this.stride = stride;
        this.scale = scale;
    }
}
