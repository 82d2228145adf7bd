/*
 * Stand-in for the short-range face detection model (face_detection_short_range.tflite, BlazeFace) run by
 * TensorFlow Lite's Interpreter; the model asset is a blank placeholder naming it. The rule: the foreground
 * of the 128x128 input (the pixels brighter than mid grey, over a darker background or the black padding) is
 * one face; every anchor whose centre lies inside the foreground's bounding box regresses that box and six key
 * points placed on it (right eye, left eye, nose tip, mouth, right and left ear tragion) with a high score,
 * every other anchor scores low. Outputs: 0 = boxes float[1][896][16], 1 = score logits float[1][896][1].
 */
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Map;

final class FaceModelRule implements Interpreter.Rule {
    private static final int SIZE = 128;
    /** key points as fractions of the face box: x, y */
    private static final float[][] KEY_POINTS = {
            {0.30f, 0.40f}, {0.70f, 0.40f}, {0.50f, 0.58f}, {0.50f, 0.78f}, {0.04f, 0.46f}, {0.96f, 0.46f}
    };

    @Override
    public void run(Object[] inputs, Map<Integer, Object> outputs) {
        FloatBuffer pixels = ((ByteBuffer) inputs[0]).duplicate().order(ByteOrder.nativeOrder()).rewind().asFloatBuffer();
        if (pixels.remaining() != SIZE * SIZE * 3)
            throw new IllegalArgumentException("Face model input must be float[1][128][128][3], got " + pixels.remaining() + " floats");
        float[][][] boxes = (float[][][]) outputs.get(0);
        float[][][] scores = (float[][][]) outputs.get(1);
        int minX = SIZE, minY = SIZE, maxX = -1, maxY = -1, count = 0;
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                int i = (y * SIZE + x) * 3;
                if (pixels.get(i) + pixels.get(i + 1) + pixels.get(i + 2) > 0f) {
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                    count++;
                }
            }
        }
        boolean face = count >= SIZE * SIZE / 100;
        float left = minX / (float) SIZE, right = (maxX + 1) / (float) SIZE;
        float top = minY / (float) SIZE, bottom = (maxY + 1) / (float) SIZE;
        int index = 0;
        // anchor layout of the model: 16x16 cells with 2 anchors (stride 8), then 8x8 cells with 6 (stride 16)
        for (int[] layer : new int[][]{{16, 2}, {8, 6}}) {
            for (int y = 0; y < layer[0]; y++) {
                for (int x = 0; x < layer[0]; x++) {
                    float anchorX = (x + 0.5f) / layer[0];
                    float anchorY = (y + 0.5f) / layer[0];
                    for (int a = 0; a < layer[1]; a++, index++) {
                        boolean inside = face && anchorX >= left && anchorX <= right && anchorY >= top && anchorY <= bottom;
                        scores[0][index][0] = inside ? 10f : -10f;
                        if (!inside)
                            continue;
                        float[] raw = boxes[0][index];
                        raw[0] = ((left + right) / 2f - anchorX) * SIZE;
                        raw[1] = ((top + bottom) / 2f - anchorY) * SIZE;
                        raw[2] = (right - left) * SIZE;
                        raw[3] = (bottom - top) * SIZE;
                        for (int k = 0; k < KEY_POINTS.length; k++) {
                            raw[4 + 2 * k] = (left + KEY_POINTS[k][0] * (right - left) - anchorX) * SIZE;
                            raw[5 + 2 * k] = (top + KEY_POINTS[k][1] * (bottom - top) - anchorY) * SIZE;
                        }
                    }
                }
            }
        }
    }
}
