/*
 * Receives one face list per filtered bitmap, keeps the first face's landmarks from each, and on
 * completion either reports a local failure or sends the 3D liveness request. The verifier's busy
 * flag is cleared on every path that ends here. When the request goes out, Liveness2DObserver
 * takes over the answer and clears the flag then.
 */
package com.lorrilin.liveness;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Log;
import android.util.Size;

import com.ixnolin.faceet.core.business.exceptions.BaseException;
import com.ixnolin.faceet.core.business.helpers.network.RequestFactory;
import com.ixnolin.faceet.core.business.models.Landmark;
import com.ixnolin.faceet.core.business.models.LocalFailureError;
import com.ixnolin.faceet.core.business.models.Result;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Collects the landmarks of the face found in each filtered bitmap (reference, audit trail image, then one per
 * step) and, once all are detected, sends them with the audit trail image as the 3D liveness request.
 */
public final class Liveness3DObserver implements Observer<List<DetectedFace>> {

    public final LivenessVerifier verifier;
    public final ArrayList filteredBitmaps;
    public final Bitmap auditImage;
    public final String ssn;
    /**
     * Grows by one entry per bitmap with a face, so its size is compared against filteredBitmaps
     * in onComplete.
     */
    public final List<List<Landmark>> landmarks = new ArrayList<>();

    public Liveness3DObserver(LivenessVerifier verifier, ArrayList filteredBitmaps, Bitmap auditImage, String ssn) {
        this.verifier = verifier;
        this.filteredBitmaps = filteredBitmaps;
        this.auditImage = auditImage;
        this.ssn = ssn;
    }

    @Override
    public void onSubscribe(Disposable d) {
        verifier.disposables.add(d);
    }

    @Override
    public void onNext(List<DetectedFace> faces) {
        // A frame without a face adds nothing, which onComplete later detects as a count
        // shortfall.
        if (faces.isEmpty())
            return;
        List<Landmark> points = new ArrayList<>(faces.get(0).landmarks.size());
        for (PointF point : faces.get(0).landmarks)
            points.add(new Landmark(point.x, point.y));
        landmarks.add(points);
    }

    @Override
    public void onComplete() {
        // With 5 filtered bitmaps and faces in 4, this logs a missing face in 1 frame and reports
        // a non-live result with OUT_OF_FRAME_3D and no token, without contacting the server.
        if (landmarks.size() != filteredBitmaps.size()) {
            Log.d(LivenessVerifier.TAG, "No face in " + (filteredBitmaps.size() - landmarks.size()) + " of the filtered frames");
            verifier.busy = false;
            PriorityQueue<LocalFailureError> failures = new PriorityQueue<>(1, (e1, e2) -> Integer.compare(e1.priority, e2.priority));
            failures.add(LocalFailureError.OUT_OF_FRAME_3D);
            verifier.listener.onComplete(new Result(false, null), failures);
            return;
        }
        verifier.listener.onPrepareFinished();
        try {
            // The audit image's own width and height go with it as the request's size.
            RequestFactory.getInstance().liveness3D(landmarks, auditImage, ssn, new Size(auditImage.getWidth(), auditImage.getHeight()))
                    .subscribe(new Liveness2DObserver(verifier));
        } catch (IOException e) {
            Log.d(LivenessVerifier.TAG, "Error happened in encrypting data", e);
            verifier.busy = false;
            // An IOException from preparing the request is reported as an EncryptionException.
            verifier.listener.onError(new EncryptionException(e));
        }
    }

    @Override
    public void onError(Throwable e) {
        verifier.busy = false;
        // BaseException subclasses pass through; any other error becomes a FaceDetectionException
        // with its message and cause.
        verifier.listener.onError(e instanceof BaseException ? (BaseException) e : new FaceDetectionException(e.getMessage(), e));
    }
}
