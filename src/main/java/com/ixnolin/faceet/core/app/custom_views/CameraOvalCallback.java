/*
 * Events a camera oval view reports: start, each finished step, every frame with its face bounds,
 * and user-visible errors.
 */
package com.ixnolin.faceet.core.app.custom_views;

import com.lorrilin.liveness.FaceBounds;
import com.lorrilin.liveness.Frame;
import com.lorrilin.liveness.UserVisibleException;

public interface CameraOvalCallback {
    void onStart();

    void onStepFinished();

    void onError(UserVisibleException exception);

    void onFrame(Frame frame, FaceBounds faceBounds);
}
