/*
 * Adapts the mediapipe FaceDetection callbacks to FaceDetectionListener. The constructor
 * configures detection for at most one face at confidence 0.5 and registers this object as both
 * result and error listener. run converts each face's relative box and key points into the input
 * bitmap's pixels and computes the share of the frame the box covers. onError forwards failures
 * unchanged.
 */
package com.lorrilin.liveness;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.ixnolin.mediapipe.core.ErrorListener;
import com.ixnolin.mediapipe.core.ResultListener;
import com.ixnolin.mediapipe.detection.FaceDetection;
import com.ixnolin.mediapipe.detection.models.Face;
import com.ixnolin.mediapipe.detection.models.FaceDetectionOptions;
import com.ixnolin.mediapipe.detection.models.FaceDetectionResult;

import java.util.ArrayList;

/**
 * Face detection of captured bitmaps: hands the faces of each bitmap, in its pixels, to {@link #detectionListener}.
 */
public final class FaceDetector implements ResultListener<FaceDetectionResult>, ErrorListener {

    public final FaceDetection faceDetector;
    /**
     * May stay null; results and errors are then dropped.
     */
    public FaceDetectionListener detectionListener;

    public FaceDetector(@NonNull Context context) {
        FaceDetectionOptions options = new FaceDetectionOptions.Builder()
                .setMaxNumberOfFaces(1)
                .setMinConfidence(0.5f)
                .build();
        faceDetector = new FaceDetection(context, options);
        faceDetector.setResultListener(this);
        faceDetector.setErrorListener(this);
    }

    @Override
    public void run(@NonNull FaceDetectionResult result) {
        Bitmap bitmap = result.getInputBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        ArrayList<DetectedFace> faces = new ArrayList<>(result.getFaces().size());
        for (Face face : result.getFaces()) {
            RectF relative = face.getRelativeCoordinate();
            RectF bounds = new RectF(width * relative.left, height * relative.top, width * relative.right, height * relative.bottom);
            ArrayList<PointF> landmarks = new ArrayList<>(face.getRelativeKeyPoints().size());
            for (PointF keyPoint : face.getRelativeKeyPoints())
                landmarks.add(new PointF(width * keyPoint.x, height * keyPoint.y));
            // For a 640 x 480 bitmap and a relative box of 0.25..0.75 on both axes, bounds become
            // 160,120 to 480,360 and the distance is 320 * 240 / 307200 = 0.25.
            faces.add(new DetectedFace(bounds, bounds.width() * bounds.height() / (float) (width * height), landmarks));
        }
        // Reading the field once keeps a listener cleared between the check and the call from
        // causing a null dereference.
        FaceDetectionListener listener = detectionListener;
        if (listener != null)
            listener.onFacesDetected(faces);
    }

    @Override
    public void onError(@NonNull Exception exception) {
        FaceDetectionListener listener = detectionListener;
        if (listener != null)
            listener.onDetectionError(exception);
    }
}
