/*
 * Builds the flat list of anchors for a detector with four stride layers. It walks the layers in
 * order and treats consecutive layers with the same stride as one group on one grid. For each
 * layer it works out per-anchor scales and aspect ratios, and the number of these sets how many
 * anchors every grid cell receives. Each anchor is placed at its cell's center in 0..1
 * coordinates.
 */
package com.norrevia;

import java.util.ArrayList;
import java.util.Objects;

public abstract class AnchorGenerator {

    public static ArrayList generateAnchors(AnchorOptions options) {
        Objects.requireNonNull(options.strides);
        // The outer loop below walks exactly four layers, so any other stride count is refused up
        // front.
        if (4 != options.strides.size()) {
            throw new IllegalArgumentException(
                    "Strides size must equal to NumLayers"
            );
        }

        ArrayList anchors = new ArrayList();
        int layerId = 0;
        while (layerId < 4) {
            ArrayList widths = new ArrayList();
            ArrayList heights = new ArrayList();
            ArrayList scales = new ArrayList();
            ArrayList aspectRatios = new ArrayList();
            int lastSameStrideLayer = layerId;

            while (lastSameStrideLayer < options.strides.size()
                    && options.strides.get(lastSameStrideLayer).equals(options.strides.get(layerId))) {
                // With four strides, layer 0 gets 0.1484375 and layer 1 gets 0.1484375 + 0.6015625
                // / 3, about 0.349.
                double scale = options.strides.size() == 1
                        ? 0.44921875
                        : 0.1484375 + (0.6015625 * (float) lastSameStrideLayer) / (options.strides.size() - 1.0f);


                for (int i = 0; i < options.aspectRatios.size(); ++i) {
                    aspectRatios.add(options.aspectRatios.get(i));
                    scales.add(scale);
                }

                double scaleNext;
                if (lastSameStrideLayer == options.strides.size() - 1) {
                    scaleNext = 1.0;
                } else {
                    scaleNext = options.strides.size() == 1
                            ? 0.44921875
                            : 0.1484375 + (0.6015625 * lastSameStrideLayer) / ((float) options.strides.size() - 1.0f);
                }
                scales.add(Math.sqrt(scale * scaleNext));

                // Extra anchor with aspect ratio 1.0 at the interpolated scale.
                aspectRatios.add(1.0);
                ++lastSameStrideLayer;
            }

            for (int i = 0; i < aspectRatios.size(); ++i) {
                double ratioSqrts = Math.sqrt((Double) aspectRatios.get(i));
                widths.add((Double) scales.get(i) / ratioSqrts);
                heights.add((Double) scales.get(i) * ratioSqrts);
            }

            int height;
            int width;
            if (options.featureMapHeights.size() > 0) {
                height = (Integer) options.featureMapHeights.get(layerId);
                width = (Integer) options.featureMapWidths.get(layerId);
            } else {
                // Without explicit feature map sizes the grid is ceil(128 / stride): stride 8
                // gives 16 by 16 and stride 16 gives 8 by 8.
                height = (int) Math.ceil(1.0 * 128 / ((Integer) options.strides.get(layerId)));
                width = (int) Math.ceil(1.0 * 128 / ((Integer) options.strides.get(layerId)));
            }

            for (int y = 0; y < height; ++y) {
                for (int x = 0; x < width; ++x) {
                    // Only the number of widths is read here, and each cell gets one anchor per
                    // entry, all with size 1.0. With the default options that is 2 per cell on the
                    // 16 by 16 grid and 6 per cell on the shared 8 by 8 grid, 896 anchors in
                    // total.
                    for (int i = 0; i < widths.size(); ++i) {
                        anchors.add(
                                new Anchor(
                                        (float) ((double) ((float) x + 0.5f) / width),
                                        (float) ((double) ((float) y + 0.5f) / height),
                                        1.0f,
                                        1.0f)
                        );
                    }
                }
            }

            layerId = lastSameStrideLayer;
        }


        return anchors;
    }

}
