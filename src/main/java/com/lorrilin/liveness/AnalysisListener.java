package com.lorrilin.liveness;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Listener registered on {@link FrameFaceDetector}
 */
public interface AnalysisListener {
    /**
     * faces is a raw list; this interface does not fix its element type.
     */
    void processFaces(ArrayList faces, Bitmap bitmap);
}
