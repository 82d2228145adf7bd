/*
 * Holds the lists that drive AnchorGenerator: strides as Integers, aspect ratios as Doubles, and
 * optional per-layer feature map sizes as Integers.
 */
package com.norrevia;

import java.util.ArrayList;
import java.util.List;

public final class AnchorOptions {
    public final List featureMapWidths;
    public final List featureMapHeights;
    public final List strides;
    public final List aspectRatios;

    /**
     * Empty feature map lists make the generator derive each grid from 128 divided by the stride,
     * and the four strides match the count it requires.
     */
    public static AnchorOptions createDefault() {
        ArrayList strides = new ArrayList(4);
        strides.add(8);
        Integer stride16 = 16;
        strides.add(stride16);
        strides.add(stride16);
        strides.add(stride16);
        ArrayList aspectRatios = new ArrayList(1);
        aspectRatios.add(1.0);
        return new AnchorOptions(
                new ArrayList(), new ArrayList(), strides, aspectRatios);
    }

    public AnchorOptions(ArrayList featureMapWidths, ArrayList featureMapHeights, ArrayList strides, ArrayList aspectRatios) {
        this.featureMapWidths = featureMapWidths;
        this.featureMapHeights = featureMapHeights;
        this.strides = strides;
        this.aspectRatios = aspectRatios;
    }
}
