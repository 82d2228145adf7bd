/*
 * Runs a 20-second countdown for a capture, posting the remaining milliseconds to the analyzer's
 * result LiveData every 10 ms and moving the phase to FINISHED when time runs out.
 */
package com.lorrilin.liveness;

import android.os.CountDownTimer;

public final class CaptureCountdownTimer extends CountDownTimer {
    public final LivenessAnalyzer owner;

    public CaptureCountdownTimer(LivenessAnalyzer livenessAnalyzer) {
        super(20000L, 10L);
        this.owner = livenessAnalyzer;
    }

    @Override
    public final void onFinish() {
        this.owner.phaseLiveData.postValue(CaptureStage.FINISHED);
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        this.owner.resultLiveData.postValue(millisUntilFinished);
    }
}
