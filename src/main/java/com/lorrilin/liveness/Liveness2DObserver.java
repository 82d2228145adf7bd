/*
 * Turns the liveness HTTP response into calls on the verifier's listener and clears the verifier's
 * busy flag on each response or error. onSubscribe registers the request's disposable with the
 * verifier and reports that the request went out. onNext reports a successful body as a Result and
 * anything else as an HttpException.
 */
package com.lorrilin.liveness;

import com.ixnolin.faceet.core.business.exceptions.HttpException;
import com.ixnolin.faceet.core.business.exceptions.SDKFinishedException;
import com.ixnolin.faceet.core.business.models.LocalFailureError;
import com.ixnolin.faceet.core.business.models.Result;
import com.ixnolin.faceet.core.business.models.network.Liveness3DResponseDto;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.PriorityQueue;

import retrofit2.Response;

/**
 * Observes the server's answer to a liveness request (2D, and the 3D one sent by {@link Liveness3DObserver})
 * and reports it to the verifier's listener.
 */
public final class Liveness2DObserver implements Observer<Response<? extends Liveness3DResponseDto>> {

    public final LivenessVerifier verifier;

    public Liveness2DObserver(LivenessVerifier verifier) {
        this.verifier = verifier;
    }

    @Override
    public void onSubscribe(Disposable d) {
        verifier.disposables.add(d);
        verifier.listener.onRequestSent();
    }

    @Override
    public void onNext(Response<? extends Liveness3DResponseDto> response) {
        // Cleared first so the verifier accepts a new attempt whichever way the answer goes.
        verifier.busy = false;
        Liveness3DResponseDto body = response.body();
        if (response.isSuccessful() && body != null) {
            // A server answer carries no local failures, so the queue handed on stays empty.
            PriorityQueue<LocalFailureError> failures = new PriorityQueue<>(1, (e1, e2) -> Integer.compare(e1.priority, e2.priority));
            verifier.listener.onComplete(new Result(body.isLive(), body.getLivenessReferenceToken()), failures);
        } else {
            verifier.listener.onError(new HttpException());
        }
    }

    @Override
    public void onError(Throwable e) {
        verifier.busy = false;
        // the error listener of the request has been told already
        if (e instanceof SDKFinishedException)
            return;
        // Any other failure is wrapped, keeping the original as cause.
        verifier.listener.onError(new HttpException(e));
    }

    @Override
    public void onComplete() {
    }
}
