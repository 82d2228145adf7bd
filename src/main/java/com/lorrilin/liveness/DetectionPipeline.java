/*
 * Runs face detection over a queue of bitmaps one at a time and emits each bitmap's list of
 * detected faces. On subscribe, detectAll's chain marks the pipeline running and installs
 * DetectorCallback as the detector's listener. detectBitmap then starts detection and blocks on
 * pendingResult until the callback completes or fails it. Completion, error or disposal clears the
 * flag, detaches the listener and closes the detector.
 */
package com.lorrilin.liveness;

import android.graphics.Bitmap;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.observers.FutureObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public final class DetectionPipeline {

    public final FaceDetector detector;

    public FutureObserver pendingResult;

    public boolean running;

    public final DetectorCallback callback = new DetectorCallback(this);

    public DetectionPipeline(FaceDetector detector) {
        this.detector = detector;
    }

    public final ObservableSource<List> detectBitmap(Bitmap bitmap) throws InterruptedException, ExecutionException {
        // A new future is made for each bitmap because DetectorCallback fills whichever one is
        // current; get() blocks the computation thread until that happens.
        this.pendingResult = new FutureObserver<>();
        this.detector.faceDetector.detect(bitmap);
        return Observable.just((List) this.pendingResult.get());
    }

    public final void onSubscribed(Disposable d) {
        this.running = true;
        this.detector.detectionListener = this.callback;
    }

    public final void release() {
        this.running = false;
        this.detector.detectionListener = null;
        this.detector.faceDetector.close();
    }

    public final void onFailed(Throwable e) {
        this.running = false;
        this.detector.detectionListener = null;
        this.detector.faceDetector.close();
    }

    public final Observable detectAll(ArrayList<Bitmap> bitmapQueue) {
        // While an earlier chain is subscribed and has not ended, a new call fails at once with
        // AnalyzingInProgressException.
        if (this.running) {
            return Observable.error(new AnalyzingInProgressException());
        }
        // concatMap keeps the bitmaps in order and starts the next detection only after the
        // previous result arrives, since pendingResult holds one result at a time.
        return Observable.fromIterable(bitmapQueue)
                .concatMap(this::detectBitmap)
                .doOnSubscribe(this::onSubscribed)
                .doOnComplete(this::release)
                .doOnError(this::onFailed)
                .doOnDispose(this::release)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
