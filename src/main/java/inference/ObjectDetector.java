package inference;

import android.content.Context;

import org.apache.commons.io.IOUtils;
import org.tensorflow.lite.Interpreter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The card's SSD detector: input the 500x300 card image, one byte per RGB channel; outputs the boxes
 * (ymin, xmin, ymax, xmax, normalised), classes, scores and the number of detections.
 */
public class ObjectDetector {

    public static final String MODEL_FILE = "card_detector.tflite";

    public static final int INPUT_WIDTH = 500;

    public static final int INPUT_HEIGHT = 300;

    public static final int MAX_DETECTIONS = 10;

    public ByteBuffer imgData;

    public int[] pixels;

    public float[][][] outputLocations;

    public float[][] outputClasses;

    public float[][] outputScores;

    public float[] numDetections;

    public Interpreter interpreter;

    public ObjectDetector(Context context) throws IOException {
        interpreter = new Interpreter(loadModel(context, MODEL_FILE));
        imgData = ByteBuffer.allocateDirect(INPUT_WIDTH * INPUT_HEIGHT * 3);
        imgData.order(ByteOrder.nativeOrder());
        pixels = new int[INPUT_WIDTH * INPUT_HEIGHT];
        outputLocations = new float[1][MAX_DETECTIONS][4];
        outputClasses = new float[1][MAX_DETECTIONS];
        outputScores = new float[1][MAX_DETECTIONS];
        numDetections = new float[1];
    }

    /** Reads a model from the assets into a direct buffer, as the Interpreter takes it. */
    static ByteBuffer loadModel(Context context, String fileName) throws IOException {
        byte[] model;
        try (InputStream in = context.getAssets().open(fileName)) {
            model = IOUtils.toByteArray(in);
        }
        ByteBuffer buffer = ByteBuffer.allocateDirect(model.length).order(ByteOrder.nativeOrder());
        buffer.put(model);
        ((Buffer) buffer).rewind();
        return buffer;
    }
}
