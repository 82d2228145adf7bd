/*
 * Connects the camera oval view's callbacks to the fragment's liveness analyzer. onStart hooks the
 * analyzer's frame listener into its face detector and raises its started and analyzing flags.
 * onFrame passes each frame and face box to the analyzer. onStepFinished marks a step complete
 * and, once the fragment's step is FINISHED, stops the oval's animation and tells the hosting
 * activity. onError hands the exception to the fragment.
 */
package com.ixnolin.faceet.core.app.fragments;

import android.util.Log;
import android.view.View;

import com.lorrilin.liveness.CaptureStage;
import com.lorrilin.liveness.FaceBounds;
import com.lorrilin.liveness.Frame;
import com.lorrilin.liveness.LivenessAnalyzer;
import com.lorrilin.liveness.UserVisibleException;
import com.ixnolin.faceet.core.app.activities.FaceetBaseActivity;
import com.ixnolin.faceet.core.app.custom_views.CameraOvalCallback;
import com.ixnolin.faceet.core.app.custom_views.CameraOvalView;

public final class VideoRecorderCallback implements CameraOvalCallback {

    public final VideoRecorderFragment fragment;

    public VideoRecorderCallback(VideoRecorderFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public final void onStart() {
        LivenessAnalyzer livenessAnalyzer = fragment.videoRecorderViewModel.analyzer;
        // The listener is added while holding the detector's own monitor, the same lock any other
        // code that synchronizes on this detector takes.
        synchronized (livenessAnalyzer.faceDetector) {
            livenessAnalyzer.faceDetector.listeners.add(livenessAnalyzer.frameListener);
        }
        // The stage is reset to BEFORE_START before the started and analyzing flags are raised.
        livenessAnalyzer.phaseLiveData.setValue(CaptureStage.BEFORE_START);
        livenessAnalyzer.started.set(true);
        livenessAnalyzer.analyzing.set(true);
    }

    @Override
    public final void onStepFinished() {
        if (fragment.step == CaptureStage.FINISHED) {
            CameraOvalView cameraOvalView = fragment.cameraOvalView;
            cameraOvalView.lottieAnimationView.setVisibility(View.INVISIBLE);
            cameraOvalView.lottieAnimationView.cancelAnimation();
            Log.d(VideoRecorderFragment.TAG, "video recorder ended");
            ((FaceetBaseActivity) fragment.requireActivity()).onVideoRecordFinished();
        }
        // This runs for every finished step, the final one included, after the finish handling
        // above.
        fragment.videoRecorderViewModel.analyzer.stepCompleted.set(true);
    }

    @Override
    public final void onError(UserVisibleException exception) {
        fragment.sendErrorToActivity(exception);
    }

    @Override
    public final void onFrame(Frame frame, FaceBounds faceBounds) {
        fragment.videoRecorderViewModel.analyzer.processFrame(frame, faceBounds);
    }

}
