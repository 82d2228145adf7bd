package com.lorrilin.liveness;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import com.ixnolin.faceet.core.business.models.Mode;

public final class LivenessViewModel extends AndroidViewModel {

    /**
     * Analyzer that handles face detection, tracking and capturing steps.
     */
    public final LivenessAnalyzer analyzer;

    public LivenessViewModel(@NonNull Application application, @NonNull Mode mode) {
        super(application);
        analyzer = new LivenessAnalyzer(application.getApplicationContext(), mode);
    }

    /**
     * Detaches the analyzer from the face detector, resets its counters and flags and stops the timer
     */
    public final void reset() {
        FrameFaceDetector faceDetector = analyzer.faceDetector;
        synchronized (faceDetector) {
            faceDetector.listeners.remove(analyzer.frameListener);
        }
        analyzer.started.set(false);
        // setValue must run on the main thread, so reset() must be called there.
        analyzer.analyzingLiveData.setValue(false);
        analyzer.steadyCount = 0;
        analyzer.askewCount = 0;
        analyzer.notTooCloseCount = 0;
        analyzer.ready.set(false);
        analyzer.analyzing.set(false);
        analyzer.stepCompleted.set(false);
        if (analyzer.timer != null) analyzer.timer.cancel();
    }
}
