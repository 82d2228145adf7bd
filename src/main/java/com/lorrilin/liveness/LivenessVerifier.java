/*
 * Checks the collected capture data and starts the liveness request for 2D or 3D mode, reporting
 * through LivenessAnalyzerListener. Both analyze methods refuse to run while busy and call
 * onStart. On a local failure they clear busy and report onComplete with a failed Result and a
 * queue of failure reasons ordered by priority. analyze2D sends the resized audit trail image.
 * analyze3D checks motion status and bucket coverage, keeps one sharp frame per bucket, and passes
 * the reference, audit and bucket frames through DetectionPipeline to Liveness3DObserver.
 */
package com.lorrilin.liveness;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.Size;

import com.ixnolin.faceet.core.business.helpers.liveness.LivenessAnalyzerListener;
import com.ixnolin.faceet.core.business.helpers.network.RequestFactory;
import com.ixnolin.faceet.core.business.models.LocalFailureError;
import com.ixnolin.faceet.core.business.models.Mode;
import com.ixnolin.faceet.core.business.models.Result;
import com.ixnolin.faceet.core.utils.ImageUtils;
import com.ixnolin.faceet.core.utils.LoggerUtil;

import io.reactivex.disposables.CompositeDisposable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;

public final class LivenessVerifier {
    public static final String TAG = LoggerUtil.getTag(LivenessVerifier.class);
    /**
     * Each bucket frame is scaled to 128x128 before the sharpness test, so the edge-pixel
     * threshold applies to a fixed image size.
     */
    public static final Size TARGET_SIZE = new Size(128, 128);
    /**
     * Set while a request is in progress; meanwhile both analyze methods report an in-progress
     * error instead of starting.
     */
    public boolean busy;
    public final CompositeDisposable disposables;
    public final DetectionPipeline detectionPipeline;
    public final FrameBucketCache captureData;
    public final LivenessAnalyzerListener listener;
    public final MotionSensorMonitor motionMonitor;
    public final ArrayList pendingResults;
    /**
     * The distance zones for the mode; their count is compared with the number of empty buckets.
     */
    public final float[][] ranges;
    public final Mode mode;

    public LivenessVerifier(Context context, LivenessAnalyzerListener listener, Mode mode) {
        this.ranges = StepZones.zonesFor(mode);
        this.listener = listener;
        this.captureData = FrameBucketCache.getInstance();
        this.pendingResults = new ArrayList();
        this.detectionPipeline = new DetectionPipeline(new FaceDetector(context));
        this.disposables = new CompositeDisposable();
        this.motionMonitor = MotionSensorMonitor.getInstance(context);
        this.mode = mode;
    }

    public final void analyze2D(String ssn) throws PkiException {
        if (this.busy) {
            this.listener.onError(new AnalyzingInProgressException());
            return;
        }
        this.busy = true;
        this.listener.onStart();
        this.disposables.clear();
        // The comparator puts the lowest priority value at the head of the queue.
        PriorityQueue<LocalFailureError> failures = new PriorityQueue<>(2, (e1, e2) -> Integer.compare(e1.priority, e2.priority));
        Bitmap bitmap = this.captureData.auditTrailImage;
        // With no audit trail image there is nothing to send, so the call fails with
        // OUT_OF_FRAME_2D.
        if (bitmap == null) {
            Log.d(TAG, "AuditTrailImage is null");
            failures.add(LocalFailureError.OUT_OF_FRAME_2D);
            this.busy = false;
            this.listener.onComplete(new Result(false, null), failures);
            return;
        }
        // The request carries the original size, while the image itself is passed to the resize
        // helper with 0.7.
        Size requestSize = new Size(bitmap.getWidth(), bitmap.getHeight());
        Bitmap processed = ImageUtils.resizeImageToDesiredResolution(bitmap, 0.7f);
        this.listener.onPrepareFinished();
        try {
            RequestFactory.getInstance().liveness2D(processed, ssn, requestSize).subscribe(new Liveness2DObserver(this));
        } catch (IOException e) {
            Log.d(TAG, "Error happened in encrypting data", e);
            this.busy = false;
            this.listener.onError(new EncryptionException(e));
        }
    }

    public final void analyze3D(String ssn) throws PkiException {
        if (this.busy) {
            this.listener.onError(new AnalyzingInProgressException());
            return;
        }
        this.busy = true;
        this.listener.onStart();
        PriorityQueue<LocalFailureError> failures = new PriorityQueue<>(4, (e1, e2) -> Integer.compare(e1.priority, e2.priority));
        // Status 3 adds SENSOR, but the checks go on, so coverage and lens failures are collected
        // with it; SENSOR fails the result further down.
        if (this.motionMonitor.sensorStatus == 3) {
            Log.d(TAG, "No motion detected during checking liveness");
            failures.add(LocalFailureError.SENSOR);
        }
        ArrayList buckets = this.captureData.buckets;
        ArrayList emptySteps = new ArrayList();
        for (int i = 0; i < buckets.size(); i++) {
            if (((List) buckets.get(i)).isEmpty()) {
                emptySteps.add(i);
            }
        }

        // As many empty buckets as there are zones gives OUT_OF_FRAME_3D.
        if (emptySteps.size() == this.ranges.length) {
            failures.add(LocalFailureError.OUT_OF_FRAME_3D);
        } else if (emptySteps.size() == 1) {
            // With one empty bucket, index 0 or 6 asks the user to move closer; any other index
            // borrows the first crop of the bucket before it, so an empty bucket 3 gets bucket 2's
            // first crop.
            int emptyStep = (Integer) emptySteps.get(0);
            if (emptyStep == 0 || emptyStep == 6) {
                failures.add(LocalFailureError.MOVE_CLOSE);
            } else {
                // Use nearest neighbor fallback
                List neighbor = (List) buckets.get(emptyStep - 1);
                ((List) buckets.get(emptyStep)).add((FaceCrop) neighbor.get(0));
            }
        } else if (emptySteps.size() > 1) {
            // With several empty buckets, MOVE_CLOSE is added if the last bucket is among them,
            // and OUT_OF_FRAME_3D otherwise.
            if (!emptySteps.contains(buckets.size() - 1)) {
                failures.add(LocalFailureError.OUT_OF_FRAME_3D);
            } else {
                failures.add(LocalFailureError.MOVE_CLOSE);
            }
        }

        ArrayList filteredBitmaps = new ArrayList(buckets.size());
        int checkedFrames = 0;
        int lowQuality = 0;

        for (int k = 0; k < buckets.size(); k++) {
            List bucket = (List) buckets.get(k);
            if (!bucket.isEmpty()) {
                // Shuffling makes the kept sharp frame a random one from each bucket.
                Collections.shuffle(bucket);
                for (Object obj : bucket) {
                    checkedFrames++;
                    FaceCrop frame = (FaceCrop) obj;
                    Bitmap cropped = ImageUtils.cropBitmap(frame.bitmap, frame.bounds);
                    Bitmap scaled = ImageUtils.scaleBitmap(cropped, TARGET_SIZE);
                    int[][] gray = ImageUtils.toGrayscaleMatrix(scaled);
                    int rows = gray.length;
                    int cols = gray[0].length;

                    // Count pixels whose Laplacian response marks an edge
                    int edgePixels = 0;
                    // Slides a 3x3 window with laplacianKernel over the grayscale image, covering
                    // 126x126 positions on a 128x128 image; a response above 50 counts as an edge
                    // pixel.
                    for (int x = 0; x < rows - 2; x++) {
                        for (int y = 0; y < cols - 2; y++) {
                            int value = 0;
                            for (int kx = 0; kx < 3; kx++) {
                                for (int ky = 0; ky < 3; ky++) {
                                    int pixel = gray[x + kx][y + ky] & 0xFF;
                                    value += pixel * ImageUtils.laplacianKernel[kx][ky];
                                }
                            }
                            if (value > 50) {
                                edgePixels++;
                            }
                        }
                    }

                    // Fewer than 250 edge pixels marks the frame as low quality, and the next
                    // frame in the bucket is tried.
                    if (edgePixels < 250) {
                        lowQuality++;
                    } else {
                        filteredBitmaps.add(frame.bitmap);
                        // Keep only the first sharp frame of each bucket
                        break;
                    }
                }
            }
        }

        // Any bucket without a sharp frame fails the check; LENS is added when more than half the
        // checked frames were low quality, for example 6 of 10.
        if (filteredBitmaps.size() != buckets.size()) {
            if (lowQuality > checkedFrames / 2.0f) {
                failures.add(LocalFailureError.LENS);
            }
            this.busy = false;
            this.listener.onComplete(new Result(false, null), failures);
            return;
        }
        // Reached only when every bucket supplied a sharp frame.
        if (failures.contains(LocalFailureError.SENSOR)) {
            this.busy = false;
            this.listener.onComplete(new Result(false, null), failures);
            return;
        }
        this.disposables.clear();
        Bitmap referenceImage = this.captureData.lastBitmap;
        Bitmap auditImage = this.captureData.auditTrailImage;
        // Unlike the other failure paths, this one passes null instead of a failure queue.
        if (referenceImage == null || auditImage == null) {
            Log.d(TAG, "Base image or auditTrailImage is null");
            this.busy = false;
            this.listener.onComplete(new Result(false, null), null);
            return;
        }
        // The first bucket's frame is dropped, so the list becomes the reference image, then the
        // audit image, then the sharp frames of bucket 1 onward.
        filteredBitmaps.remove(0);
        filteredBitmaps.add(0, auditImage);
        filteredBitmaps.add(0, referenceImage);
        io.reactivex.Observable faces = this.detectionPipeline.detectAll(filteredBitmaps);
        faces.subscribe(new Liveness3DObserver(this, filteredBitmaps, auditImage, ssn));
    }
}
