/*
 * Callback contract for the liveness flow: start, request sent, completion with a result and a
 * priority queue of local failures, error, and end of preparation. Each callback is annotated to
 * run on the main thread.
 */
package com.ixnolin.faceet.core.business.helpers.liveness;

import androidx.annotation.MainThread;

import com.ixnolin.faceet.core.business.exceptions.BaseException;
import com.ixnolin.faceet.core.business.models.LocalFailureError;
import com.ixnolin.faceet.core.business.models.Result;

import java.util.PriorityQueue;

public interface LivenessAnalyzerListener {

    @MainThread
    void onStart();

    @MainThread
    void onRequestSent();

    @MainThread
    void onComplete(Result result, PriorityQueue<LocalFailureError> errors);

    @MainThread
    void onError(BaseException exception);

    @MainThread
    void onPrepareFinished();
}
