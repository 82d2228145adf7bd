/*
 * Stand-in for the card scanner's two TensorFlow Lite models (card_detector.tflite, card_digits.tflite; the
 * assets are blank placeholders naming them), used by the Interpreter stand-in. Each rule reads its input:
 * - card_detector: a number band is a run of rows where the card holds its marks, pixels bright on every
 *   channel (>= 128) on a darker card; it reports each band's bounding box as one detection of class 0 (the
 *   number), top to bottom.
 * - card_digits: each mark is a grey block whose level is 0.55 + 0.05 * digit; each time step covers 1/57 of
 *   the strip's columns and gives the class most of its columns hold, a digit or the CTC blank.
 */
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;

final class CardModelRules {

    static final int MARK = 128;

    static final int BLANK = 12;

    private CardModelRules() {
    }

    /** Input [1, 300, 500, 3] bytes; outputs boxes [1][N][4], classes [1][N], scores [1][N], count [1]. */
    static void detectNumberBand(Object[] inputs, Map<Integer, Object> outputs) {
        ByteBuffer image = (ByteBuffer) inputs[0];
        float[][] boxes = ((float[][][]) outputs.get(0))[0];
        float[] count = (float[]) outputs.get(3);
        count[0] = 0;
        int left = 500, top = -1, right = -1;
        for (int y = 0; y <= 300; y++) {
            boolean marked = false;
            for (int x = 0; y < 300 && x < 500; x++) {
                int p = (y * 500 + x) * 3;
                if ((image.get(p) & 0xff) >= MARK && (image.get(p + 1) & 0xff) >= MARK
                        && (image.get(p + 2) & 0xff) >= MARK) {
                    marked = true;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
            if (marked && top < 0) {
                top = y;
            } else if (!marked && top >= 0 && count[0] < boxes.length) {
                // a band of marked rows ends: one detection of class 0 (the number)
                int n = (int) count[0]++;
                boxes[n][0] = top / 300f;
                boxes[n][1] = left / 500f;
                boxes[n][2] = y / 300f;
                boxes[n][3] = (right + 1) / 500f;
                ((float[][]) outputs.get(1))[0][n] = 0;
                ((float[][]) outputs.get(2))[0][n] = 1f;
                left = 500;
                top = -1;
                right = -1;
            }
        }
    }

    /** Input [1, 580, 80] grey floats, column by column; output [1][57][13] class scores per time step. */
    static void readDigits(Object[] inputs, Map<Integer, Object> outputs) {
        ByteBuffer strip = (ByteBuffer) inputs[0];
        float[][] steps = ((float[][][]) outputs.get(0))[0];
        for (int t = 0; t < steps.length; t++) {
            int[] votes = new int[BLANK + 1];
            for (int x = t * 580 / steps.length; x < (t + 1) * 580 / steps.length; x++) {
                float brightest = 0f;
                for (int y = 0; y < 80; y++) {
                    brightest = Math.max(brightest, strip.getFloat((x * 80 + y) * 4));
                }
                votes[brightest < MARK / 255f ? BLANK : Math.min(9, Math.max(0, Math.round((brightest - 0.55f) / 0.05f)))]++;
            }
            int best = BLANK;
            for (int c = 0; c < votes.length; c++) {
                if (votes[c] > votes[best]) {
                    best = c;
                }
            }
            Arrays.fill(steps[t], 0f);
            steps[t][best] = 1f;
        }
    }
}
