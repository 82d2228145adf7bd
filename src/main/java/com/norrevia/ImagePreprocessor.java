/*
 * Builds and caches a TensorFlow Lite image pipeline. The pipeline squares the input by cropping
 * or padding to its longer side, scales it to 128 by 128, and maps pixel values from 0..255 to
 * -1..1. It is rebuilt only when the requested size changes, so a 640 by 480 input first becomes
 * 640 by 640.
 */
package com.norrevia;

import org.tensorflow.lite.support.common.ops.NormalizeOp;
import org.tensorflow.lite.support.image.ImageProcessor;
import org.tensorflow.lite.support.image.ops.ResizeOp;
import org.tensorflow.lite.support.image.ops.ResizeWithCropOrPadOp;

public final class ImagePreprocessor {
    public ImageProcessor processor;
    public int inputWidth;
    public int inputHeight;

    public final synchronized ImageProcessor getProcessor(int inputWidth, int inputHeight) {
        if (this.processor == null) {
            this.inputWidth = inputWidth;
            this.inputHeight = inputHeight;
            int maxLength = Math.max(inputWidth, inputHeight);
            ImageProcessor.Builder builder = new ImageProcessor.Builder();

            this.processor = builder.add(new ResizeWithCropOrPadOp(maxLength, maxLength))
                    .add(new ResizeOp(128, 128, ResizeOp.ResizeMethod.NEAREST_NEIGHBOR))
                    .add(new NormalizeOp(127.5f, 127.5f))
                    .build();
        } else if (this.inputWidth != inputWidth || this.inputHeight != inputHeight) {
            // Clearing the field first makes the recursive call take the build branch with the new
            // size.
            this.processor = null;
            this.processor = getProcessor(inputWidth, inputHeight);
        }

        return this.processor;
    }
}
