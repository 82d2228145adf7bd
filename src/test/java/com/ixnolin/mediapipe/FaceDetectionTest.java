/*
 * Draws a skin-coloured oval on a dark 960x540 landscape frame, then passes that frame and a blank
 * frame of the same size through one FaceDetection. It checks the two results the listener
 * collected: the first holds one face whose relative box matches the oval's edges, with six key
 * points and the third inside the box; the second holds no face.
 */
package com.ixnolin.mediapipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.ixnolin.mediapipe.detection.FaceDetection;
import com.ixnolin.mediapipe.detection.models.Face;
import com.ixnolin.mediapipe.detection.models.FaceDetectionOptions;
import com.ixnolin.mediapipe.detection.models.FaceDetectionResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The decoding of the face model's outputs against the anchors and the padding of a non-square frame.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceDetectionTest {

    @Test
    public void faceOfAPaddedLandscapeFrameIsFoundWhereItWasDrawn() {
        FaceDetection detection = new FaceDetection(RuntimeEnvironment.getApplication(), new FaceDetectionOptions.Builder().build());
        List<FaceDetectionResult> results = new ArrayList<>();
        // The assertions read this list right after the detect calls return, so they expect each
        // result by then, in call order: index 0 for the drawn frame and 1 for the blank one.
        detection.setResultListener(results::add);

        Bitmap frame = Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.rgb(40, 40, 40));
        Paint skin = new Paint();
        skin.setColor(Color.rgb(230, 180, 150));
        // The oval is 240 by 360 px, so the expected relative edges are 120/960 = 0.125, 360/960 =
        // 0.375, 90/540 ≈ 0.167 and 450/540 ≈ 0.833.
        RectF drawn = new RectF(120, 90, 360, 450);
        canvas.drawOval(drawn, skin);
        detection.detect(frame);
        // Filled with the same grey as the first frame's background, so only the oval differs
        // between the two calls to the same detector.
        Bitmap empty = Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888);
        empty.eraseColor(Color.rgb(40, 40, 40));
        detection.detect(empty);

        assertEquals(2, results.size());
        assertEquals(1, results.get(0).getFaces().size());
        Face face = results.get(0).getFaces().get(0);
        RectF box = face.getRelativeCoordinate();
        // Each axis is divided by its own side of the frame, so the box must be relative to the
        // 960x540 frame and not to a padded square; 0.02 allows about 19 px across and 11 px down.
        assertEquals(drawn.left / 960, box.left, 0.02f);
        assertEquals(drawn.right / 960, box.right, 0.02f);
        assertEquals(drawn.top / 540, box.top, 0.02f);
        assertEquals(drawn.bottom / 540, box.bottom, 0.02f);
        assertEquals(6, face.getRelativeKeyPoints().size());
        // Index 2 is taken as the nose; the test only requires it to fall inside the box.
        PointF nose = face.getRelativeKeyPoints().get(2);
        assertTrue(box.contains(nose.x, nose.y));
        assertTrue(results.get(1).getFaces().isEmpty());
    }
}
