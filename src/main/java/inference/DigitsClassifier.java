package inference;

import android.content.Context;

import org.tensorflow.lite.Interpreter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The card number's digit reader: input the 580x80 number strip as grey floats, column by column; output the
 * scores of 13 classes for each of 57 time steps, decoded by CTC.
 */
public class DigitsClassifier {

    public static final String MODEL_FILE = "card_digits.tflite";

    public static final int INPUT_WIDTH = 580;

    public static final int INPUT_HEIGHT = 80;

    /** Classes 0-9 are the digits, 10 the gap between digit groups (no character); the others are blank. */
    public static String[] labels = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ""};

    public ByteBuffer imgData;

    public int[] pixels;

    public Interpreter interpreter;

    public DigitsClassifier(Context context) throws IOException {
        interpreter = new Interpreter(ObjectDetector.loadModel(context, MODEL_FILE));
        imgData = ByteBuffer.allocateDirect(INPUT_WIDTH * INPUT_HEIGHT * 4);
        imgData.order(ByteOrder.nativeOrder());
        pixels = new int[INPUT_WIDTH * INPUT_HEIGHT];
    }
}
