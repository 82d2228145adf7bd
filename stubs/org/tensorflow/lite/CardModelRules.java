/*
 * Stand-in for the card scanner's two TensorFlow Lite models (card_detector.tflite, card_digits.tflite; the
 * assets are blank placeholders naming them), used by the Interpreter stand-in. Each rule reads its input:
 * - card_detector: the number band is where the card holds its marks, pixels bright on every channel (>= 128)
 *   on a darker card; it reports their bounding box as one detection of class 0 (the number).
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
        int left = 500, top = 300, right = -1, bottom = -1;
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 500; x++) {
                int p = (y * 500 + x) * 3;
                if ((image.get(p) & 0xff) >= MARK && (image.get(p + 1) & 0xff) >= MARK
                        && (image.get(p + 2) & 0xff) >= MARK) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        float[] count = (float[]) outputs.get(3);
        count[0] = right < 0 ? 0 : 1;
        if (right >= 0) {
            float[] box = ((float[][][]) outputs.get(0))[0][0];
            box[0] = top / 300f;
            box[1] = left / 500f;
            box[2] = (bottom + 1) / 300f;
            box[3] = (right + 1) / 500f;
            ((float[][]) outputs.get(1))[0][0] = 0;
            ((float[][]) outputs.get(2))[0][0] = 1f;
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
