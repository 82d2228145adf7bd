package com.ixnolin.mediapipe.detection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import com.ixnolin.mediapipe.core.ErrorListener;
import com.ixnolin.mediapipe.core.ResultListener;
import com.ixnolin.mediapipe.detection.models.Face;
import com.ixnolin.mediapipe.detection.models.FaceDetectionOptions;
import com.ixnolin.mediapipe.detection.models.FaceDetectionResult;
import com.norrevia.Anchor;
import com.norrevia.AnchorGenerator;
import com.norrevia.AnchorOptions;
import com.norrevia.ImagePreprocessor;
import com.norrevia.NonMaxSuppression;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.support.image.TensorImage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Short-range face detection: the image is padded to a square and scaled to the 128x128 model input, the model
 * gives a box, six key points and a score for each of the 896 anchors, the boxes above the minimum score are
 * merged by weighted non-max suppression and the best ones are returned relative to the input image.
 */
public final class FaceDetection {
    public static final String MODEL_ASSET = "face_detection_short_range.tflite";
    private static final int NUM_ANCHORS = 896;
    private static final int NUM_COORDS = 16;
    private static final int NUM_KEYPOINTS = 6;
    private static final float INPUT_SIZE = 128f;

    private final FaceDetectionOptions options;
    private final ImagePreprocessor preprocessor = new ImagePreprocessor();
    private final List<Anchor> anchors;
    private Interpreter interpreter;
    private ResultListener<FaceDetectionResult> resultListener;
    private ErrorListener errorListener;

    public FaceDetection(Context context, FaceDetectionOptions options) {
        this.options = options;
        this.anchors = AnchorGenerator.generateAnchors(AnchorOptions.createDefault());
        try {
            this.interpreter = new Interpreter(loadModel(context));
        } catch (IOException e) {
            throw new IllegalStateException("Face detection model " + MODEL_ASSET + " can not be loaded", e);
        }
    }

    public void setResultListener(ResultListener<FaceDetectionResult> resultListener) {
        this.resultListener = resultListener;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Detects the faces of the bitmap and hands them to the result listener, or the failure to the error listener.
     */
    public void detect(Bitmap bitmap) {
        try {
            Interpreter model = interpreter;
            if (model == null)
                throw new IllegalStateException("Face detection is closed");
            TensorImage input = preprocessor.getProcessor(bitmap.getWidth(), bitmap.getHeight())
                    .process(TensorImage.fromBitmap(bitmap));
            float[][][] boxes = new float[1][NUM_ANCHORS][NUM_COORDS];
            float[][][] scores = new float[1][NUM_ANCHORS][1];
            Map<Integer, Object> outputs = new HashMap<>();
            outputs.put(0, boxes);
            outputs.put(1, scores);
            model.runForMultipleInputsOutputs(new Object[]{input.getBuffer()}, outputs);
            List<Face> faces = decode(boxes[0], scores[0], bitmap.getWidth(), bitmap.getHeight());
            if (resultListener != null)
                resultListener.run(new FaceDetectionResult(faces, bitmap));
        } catch (RuntimeException e) {
            if (errorListener != null)
                errorListener.onError(e);
        }
    }

    public void close() {
        if (interpreter != null) {
            interpreter.close();
            interpreter = null;
        }
    }

    /**
     * Decodes the raw boxes and key points against the anchors, keeps the scores above the minimum confidence,
     * merges overlapping boxes and maps them from the padded square back onto the image.
     */
    private List<Face> decode(float[][] boxes, float[][] scores, int width, int height) {
        float side = Math.max(width, height);
        float padX = (side - width) / 2f;
        float padY = (side - height) / 2f;
        ArrayList<Face> candidates = new ArrayList<>();
        for (int i = 0; i < NUM_ANCHORS; i++) {
            float score = (float) (1.0 / (1.0 + Math.exp(-Math.max(-100f, Math.min(100f, scores[i][0])))));
            if (score < options.getMinConfidence())
                continue;
            Anchor anchor = anchors.get(i);
            float[] raw = boxes[i];
            float xCenter = raw[0] / INPUT_SIZE * anchor.width + anchor.xCenter;
            float yCenter = raw[1] / INPUT_SIZE * anchor.height + anchor.yCenter;
            float w = raw[2] / INPUT_SIZE * anchor.width;
            float h = raw[3] / INPUT_SIZE * anchor.height;
            RectF box = new RectF(
                    ((xCenter - w / 2f) * side - padX) / width,
                    ((yCenter - h / 2f) * side - padY) / height,
                    ((xCenter + w / 2f) * side - padX) / width,
                    ((yCenter + h / 2f) * side - padY) / height);
            ArrayList<PointF> keyPoints = new ArrayList<>(NUM_KEYPOINTS);
            for (int k = 0; k < NUM_KEYPOINTS; k++) {
                float x = raw[4 + 2 * k] / INPUT_SIZE * anchor.width + anchor.xCenter;
                float y = raw[5 + 2 * k] / INPUT_SIZE * anchor.height + anchor.yCenter;
                keyPoints.add(new PointF((x * side - padX) / width, (y * side - padY) / height));
            }
            candidates.add(new Face(score, box, keyPoints));
        }
        return new ArrayList<Face>(NonMaxSuppression.selectTop(
                NonMaxSuppression.suppressWeighted(candidates), options.getMaxNumberOfFaces()));
    }

    private static ByteBuffer loadModel(Context context) throws IOException {
        try (InputStream in = context.getAssets().open(MODEL_ASSET)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) != -1; )
                bytes.write(chunk, 0, n);
            ByteBuffer model = ByteBuffer.allocateDirect(bytes.size()).order(ByteOrder.nativeOrder());
            model.put(bytes.toByteArray());
            model.rewind();
            return model;
        }
    }
}
