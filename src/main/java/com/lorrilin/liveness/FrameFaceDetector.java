/*
 * Runs a face detector on frames and converts its results from relative coordinates into the
 * pixels of the input bitmap. Each result is turned into a list of faces, with bounds, area share
 * and landmarks, and that list goes to every registered AnalysisListener together with the bitmap.
 * Detection errors go to errorLiveData through the listeners' analyzers. The listeners set is
 * shared with LivenessViewModel.reset, which removes the analyzer's listener while holding this
 * object's lock.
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
import java.util.HashSet;

/**
 * Face detection of the camera frames during capture: hands the faces of each frame, in its pixels, to the
 * registered {@link AnalysisListener}s.
 */
public final class FrameFaceDetector implements
        ResultListener<FaceDetectionResult>, ErrorListener {

    public FaceDetection detector;
    public final HashSet<AnalysisListener> listeners = new HashSet<>();

    public FrameFaceDetector(@NonNull Context context) {
        initDetector(context);
    }

    /**
     * The detector reports at most one face, and only faces with confidence of at least 0.5.
     * Results and errors come back through run and onError on this object.
     */
    public final void initDetector(Context context) {
        FaceDetectionOptions options = new FaceDetectionOptions.Builder()
                .setMaxNumberOfFaces(1)
                .setMinConfidence(0.5f)
                .build();
        detector = new FaceDetection(context, options);
        detector.setResultListener(this);
        detector.setErrorListener(this);
    }


    @Override
    public final void run(@NonNull FaceDetectionResult result) {
        // Listeners are called even when no face was found; they then receive an empty list.
        ArrayList<DetectedFace> faces = new ArrayList<>(result.getFaces().size());
        Bitmap bitmap = result.getInputBitmap();
        if (!result.getFaces().isEmpty()) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            for (Face face : result.getFaces()) {
                // Relative coordinates run from 0 to 1 and are scaled by the bitmap size. For
                // example, left = 0.25 on a 300-pixel-wide bitmap gives x = 75.
                RectF faceBounds = new RectF(
                        width * face.getRelativeCoordinate().left,
                        height * face.getRelativeCoordinate().top,
                        width * face.getRelativeCoordinate().right,
                        height * face.getRelativeCoordinate().bottom
                );
                // Share of the frame covered by the face box. For example, a 150 × 150 box on a
                // 300 × 300 bitmap gives 22500 / 90000 = 0.25.
                float faceArea = ((faceBounds.right - faceBounds.left) *
                        (faceBounds.bottom - faceBounds.top)) / (float) (height * width);
                ArrayList<PointF> landmarks = new ArrayList<>(face.getRelativeKeyPoints().size());
                for (PointF keyPoint : face.getRelativeKeyPoints()) {
                    landmarks.add(new PointF(
                            width * keyPoint.x,
                            height * keyPoint.y
                    ));
                }
                faces.add(new DetectedFace(faceBounds, faceArea, landmarks));
            }
        }
        for (AnalysisListener listener : listeners) {
            listener.processFaces(faces, bitmap);
        }
    }

    /**
     * Euclidean distance between the two box centres. For example, centres (150,150) and (153,154)
     * are 5 apart, so a radius of 5 returns true and a radius of 4 returns false.
     */
    public static boolean isCenterWithin(@NonNull RectF guideBounds, @NonNull RectF faceBounds, float radius) {
        float faceCenterX = faceBounds.centerX();
        float faceCenterY = faceBounds.centerY();
        float guideCenterX = guideBounds.centerX();
        float guideCenterY = guideBounds.centerY();
        float distance = (float) Math.sqrt(Math.pow(faceCenterX - guideCenterX, 2) + Math.pow(faceCenterY - guideCenterY, 2));
        return distance <= radius;
    }

    @Override
    public final void onError(@NonNull Exception exception) {
        // Each listener is cast to FaceFrameHandler, so any other listener type fails with
        // ClassCastException. IllegalStateException is not reported. postValue allows this to run
        // off the main thread.
        for (AnalysisListener listener : listeners) {
            if (!(exception instanceof IllegalStateException))
                ((FaceFrameHandler) listener).analyzer.errorLiveData.postValue(
                        new FaceDetectionException(exception.getMessage(), exception));
        }
    }
}
