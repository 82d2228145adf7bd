/*
 * Turns each analyzed camera frame into a face state and drives the capture phases of a
 * LivenessAnalyzer. Frames are ignored until the analyzer is started and after FINISHED. Each
 * face's distance is rescaled by the frame's aspect ratio, and in BEFORE_START the handler only
 * flags that analysis can begin. In later phases it grades the first face by tilt, centering and
 * distance, and debounces askew and unknown results. It then feeds the state to the analyzer's
 * per-phase steady handlers and, while analyzing, stores face crops in the distance bucket that
 * matches. In 3D mode, crops in both the first and the last bucket end the capture.
 */
package com.lorrilin.liveness;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Size;

import com.ixnolin.faceet.core.business.models.Mode;
import com.ixnolin.faceet.core.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class FaceFrameHandler implements AnalysisListener {
    public final LivenessAnalyzer analyzer;

    public FaceFrameHandler(LivenessAnalyzer analyzer) {
        this.analyzer = analyzer;
    }

    @Override
    public final void processFaces(ArrayList faces, Bitmap bitmap) {
        if (!this.analyzer.started.get() || this.analyzer.phaseLiveData.getValue() == CaptureStage.FINISHED) {
            return;
        }

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        Size previewSize = new Size(bitmapWidth, bitmapHeight);
        // Height divided by width: a 480x640 frame gives 1.333 and a 640x480 frame gives 0.75.
        float orientationAspectRatio = (float) previewSize.getHeight() / previewSize.getWidth();
        int faceCount = faces.size();
        ArrayList<DetectedFace> resizedFaceList = new ArrayList<>(faceCount);
        for (DetectedFace face : (ArrayList<DetectedFace>) faces) {
            RectF bounds = face.bounds;
            float distance = face.distance;
            // Only the distance is rescaled, by ASPECT_RATIO over the frame ratio; bounds and
            // landmarks are kept as detected.
            float adjustedDistance = (LivenessAnalyzer.ASPECT_RATIO / orientationAspectRatio) * distance;
            List landmarks = face.landmarks;
            resizedFaceList.add(new DetectedFace(bounds, adjustedDistance, landmarks));
        }

        CaptureStage stage = this.analyzer.phaseLiveData.getValue();
        // The phase LiveData must already hold a value, or requireNonNull throws.
        Objects.requireNonNull(stage);
        // Before start, the handler only posts that a face is visible, and only if analyzing is
        // not already true; no state is graded and nothing is captured.
        if (stage == CaptureStage.BEFORE_START) {
            if (!resizedFaceList.isEmpty() && !this.analyzer.analyzingLiveData.getValue()) {
                this.analyzer.analyzingLiveData.postValue(Boolean.TRUE);
            }
            return;
        }

        FaceBounds guideFrame = this.analyzer.guideFrame;
        float[][] zones = this.analyzer.zones;
        Mode mode = this.analyzer.mode;
        FaceState calculatedFaceState;
        if (resizedFaceList.isEmpty()) {
            calculatedFaceState = FaceState.NOT_EXIST;
        } else {
            // Only the first detected face is graded, and its landmarks must hold at least the
            // points at indexes 0, 1 and 2.
            DetectedFace face = resizedFaceList.get(0);
            float distance = face.distance;
            PointF secondLandmark = face.landmarks.get(1);
            PointF firstLandmark = face.landmarks.get(0);
            // Head roll in degrees, from the line between the first two landmarks
            float rollAngle = (float) (Math.atan2(secondLandmark.y - firstLandmark.y, secondLandmark.x - firstLandmark.x) * 180.0 / Math.PI);
            // A tilt of more than 10 degrees either way counts as askew; for example, landmarks at
            // (100,100) and (150,110) give about 11.3 degrees.
            if (Math.abs(rollAngle) > 10.0f) {
                calculatedFaceState = FaceState.ASKEW;
            } else {
                PointF centerLandmark = face.landmarks.get(2);
                double dxSquared = Math.pow(face.bounds.centerX() - centerLandmark.x, 2.0);
                // The distance from the box center to the third landmark, as a fraction of box
                // width; an offset of 25 px on a 100 px wide box gives 0.25, which is above 0.2
                // and so askew.
                float centerOffset = (float) Math.sqrt(Math.pow(face.bounds.centerY() - centerLandmark.y, 2.0) + dxSquared) / face.bounds.width();
                if (centerOffset > 0.2) {
                    calculatedFaceState = FaceState.ASKEW;
                } else if (guideFrame.frontFacing) {
                    float minDistance = zones[0][0];
                    float maxDistance = zones[0][1];
                    if (mode == Mode.MODE_3D) {
                        // 3D mode lets the distance fall up to 0.1 below the zone minimum before
                        // calling it away; with zone [1.0, 1.5], values from 0.9 to 1.5 are in
                        // range.
                        double lowerBound = minDistance - 0.1;
                        if (distance < lowerBound) {
                            calculatedFaceState = FaceState.AWAY;
                        } else if (distance >= lowerBound && distance <= maxDistance) {
                            // In range, the face is steady only if
                            // FrameFaceDetector.isCenterWithin passes for the guide and face boxes
                            // with tolerance 120; otherwise it is not centered.
                            calculatedFaceState = FrameFaceDetector.isCenterWithin(guideFrame.bounds, face.bounds, 120.0f) ? FaceState.NEED_STEADY : FaceState.NOT_CENTER;
                        } else if (distance > maxDistance) {
                            calculatedFaceState = FaceState.CLOSE;
                        } else {
                            calculatedFaceState = FaceState.UNKNOWN;
                        }
                    } else {
                        // Other modes shrink the top of the range by 0.05: with zone [1.0, 1.5],
                        // 1.0 to 1.45 is in range, above 1.5 is close, and anything between 1.45
                        // and 1.5 falls through to UNKNOWN.
                        if (distance < minDistance) {
                            calculatedFaceState = FaceState.AWAY;
                        } else if (distance >= minDistance && distance <= maxDistance - 0.05) {
                            calculatedFaceState = FrameFaceDetector.isCenterWithin(guideFrame.bounds, face.bounds, 120.0f) ? FaceState.NEED_STEADY : FaceState.NOT_CENTER;
                        } else if (distance > maxDistance) {
                            calculatedFaceState = FaceState.CLOSE;
                        } else {
                            calculatedFaceState = FaceState.UNKNOWN;
                        }
                    }
                } else {
                    // The last zone is used with a wider center tolerance of 180.
                    float minDistance = zones[zones.length - 1][0];
                    float maxDistance = zones[zones.length - 1][1];
                    // The steady window runs from 0.05 above the minimum to 0.15 above the
                    // maximum, so values just at or above the minimum but below that window fall
                    // through to UNKNOWN.
                    if (distance < minDistance) {
                        float nearestDistance = zones[0][0];
                        // Below the last zone, a face still counts as NOT_TOO_CLOSE once it is
                        // three sevenths of the way from zone 0's minimum to the last zone's
                        // maximum; for example, 1.0 and 2.4 put the cut at 1.6.
                        if (distance >= (maxDistance - nearestDistance) / 7.0f * 3.0f + nearestDistance) {
                            calculatedFaceState = FaceState.NOT_TOO_CLOSE;
                        } else {
                            calculatedFaceState = FaceState.AWAY;
                        }
                    } else if (distance >= minDistance + 0.05 && distance <= maxDistance + 0.15) {
                        calculatedFaceState = FrameFaceDetector.isCenterWithin(guideFrame.bounds, face.bounds, 180.0f) ? FaceState.NEED_STEADY : FaceState.NOT_CENTER;
                    } else if (distance > maxDistance + 0.15) {
                        calculatedFaceState = FaceState.CLOSE;
                    } else {
                        calculatedFaceState = FaceState.UNKNOWN;
                    }
                }
            }
        }

        // Tolerate a few askew frames before reporting them
        if (calculatedFaceState == FaceState.ASKEW) {
            int askewCount = this.analyzer.askewCount;
            // The first five askew frames in a row are dropped, which sets the state to null; from
            // the sixth on, askew is reported until a non-askew frame resets the count.
            if (askewCount < 5) {
                this.analyzer.askewCount = askewCount + 1;
                calculatedFaceState = null;
            }
        } else {
            this.analyzer.askewCount = 0;
        }
        // A dropped frame ends processing here, so it updates neither lastFaceState nor the
        // buckets.
        if (calculatedFaceState == null) {
            return;
        }
        if (calculatedFaceState == FaceState.UNKNOWN) {
            FaceState lastState = this.analyzer.lastFaceState;
            // UNKNOWN that follows an UNKNOWN, absent or steady frame is counted as steady, so
            // boundary readings after those states still feed the steady handler.
            if (lastState == FaceState.UNKNOWN || lastState == FaceState.NOT_EXIST || lastState == FaceState.NEED_STEADY) {
                calculatedFaceState = FaceState.NEED_STEADY;
            }
        }
        this.analyzer.lastFaceState = calculatedFaceState;

        // The last argument passed to each analyzer handler is a frame count, paired with the
        // phase to move to.
        switch (this.analyzer.phaseLiveData.getValue()) {
            case PRE_CAPTURE_START:
                // The ready flag is read and cleared on every frame in this phase; only when it
                // was set and the face is steady does the handler get a count of 1 instead of 5.
                if (this.analyzer.ready.getAndSet(false) && calculatedFaceState == FaceState.NEED_STEADY) {
                    this.analyzer.handleSteadyState(calculatedFaceState, CaptureStage.CAPTURE_START, 1);
                } else {
                    this.analyzer.handleSteadyState(calculatedFaceState, CaptureStage.CAPTURE_START, 5);
                }
                this.analyzer.frameLiveData.postValue(calculatedFaceState);
                break;
            case CAPTURE_START:
                // 2D mode goes straight from CAPTURE_START to FINISHED, while 3D continues to
                // PRE_CAPTURE_END; both pass PRE_CAPTURE_START as the other phase.
                if (this.analyzer.mode.equals(Mode.MODE_2D)) {
                    this.analyzer.handleSteadyStateWithFinal(calculatedFaceState, CaptureStage.PRE_CAPTURE_START, CaptureStage.FINISHED, 10);
                } else {
                    this.analyzer.handleSteadyStateWithFinal(calculatedFaceState, CaptureStage.PRE_CAPTURE_START, CaptureStage.PRE_CAPTURE_END, 10);
                }
                break;
            case PRE_CAPTURE_END:
                // The handler can advance toward CAPTURE_END only after the analyzer reports the
                // step completed.
                if (this.analyzer.stepCompleted.get()) {
                    this.analyzer.handleSteadyState(calculatedFaceState, CaptureStage.CAPTURE_END, 5);
                }
                // Report a face that is not close enough as away for a number of frames
                if (calculatedFaceState == FaceState.NOT_TOO_CLOSE) {
                    int notTooCloseCount = this.analyzer.notTooCloseCount;
                    // Up to 16 NOT_TOO_CLOSE frames in a row are posted as AWAY; from the 17th on,
                    // the real state is posted, and any other state resets the count.
                    if (notTooCloseCount < 16) {
                        this.analyzer.notTooCloseCount = notTooCloseCount + 1;
                        calculatedFaceState = FaceState.AWAY;
                    }
                } else {
                    this.analyzer.notTooCloseCount = 0;
                }
                this.analyzer.frameLiveData.postValue(calculatedFaceState);
                break;
            case CAPTURE_END:
                this.analyzer.handleSteadyStateWithFinal(calculatedFaceState, CaptureStage.PRE_CAPTURE_END, CaptureStage.FINISHED, 2);
                break;
            default:
                break;
        }

        // Crops are collected in every phase after BEFORE_START, but only while analyzing and only
        // for a present, non-askew face.
        if (this.analyzer.analyzing.get() && calculatedFaceState != FaceState.NOT_EXIST && calculatedFaceState != FaceState.ASKEW) {
            float[][] ranges = this.analyzer.zones;
            float faceDistance = resizedFaceList.get(0).distance;
            int bucketIndex = -1;
            // Each zone is half-open [min, max) except the last, which includes its max; with
            // zones [1.0,1.5) and [1.5,2.0], both 1.5 and 2.0 land in index 1, and 2.1 leaves the
            // index at -1.
            for (int i = 0; i < ranges.length; i++) {
                if (i == ranges.length - 1) {
                    if (faceDistance >= ranges[i][0] && faceDistance <= ranges[i][1]) {
                        bucketIndex = i;
                        break;
                    }
                } else if (faceDistance >= ranges[i][0] && faceDistance < ranges[i][1]) {
                    bucketIndex = i;
                    break;
                }
            }

            if (bucketIndex != -1) {
                List bucket = this.analyzer.bucketCache.buckets.get(bucketIndex);
                // A full bucket of 10 crops ends this frame's processing, including the finish
                // check below.
                if (bucket.size() >= 10) {
                    return;
                }
                // The crop is used only for its width; the stored FaceCrop keeps the whole frame
                // and the face bounds.
                Bitmap croppedBitmap = ImageUtils.cropBitmap(bitmap, resizedFaceList.get(0).bounds);
                RectF bounds = resizedFaceList.get(0).bounds;
                FaceCrop faceCrop = new FaceCrop(bitmap, bounds);
                // The first frame whose face crop is at least ANALYSIS_SIZE wide becomes the audit
                // trail image; the lock on the cache keeps two frames from both setting it.
                if (croppedBitmap.getWidth() >= LivenessAnalyzer.ANALYSIS_SIZE.getWidth()) {
                    FrameBucketCache cache = this.analyzer.bucketCache;
                    synchronized (cache) {
                        if (cache.auditTrailImage == null) {
                            cache.auditTrailImage = bitmap;
                        }
                    }
                }

                this.analyzer.bucketCache.addToBucket(faceCrop, bucketIndex);
                // Within the last zone, the frame with the largest distance seen so far is kept as
                // the last bitmap.
                if (bucketIndex == this.analyzer.zones.length - 1 && this.analyzer.lastDistance < resizedFaceList.get(0).distance) {
                    this.analyzer.lastDistance = resizedFaceList.get(0).distance;
                    this.analyzer.bucketCache.setLastBitmap(bitmap);
                }
            }

            List lastBucket = this.analyzer.bucketCache.buckets.get(this.analyzer.zones.length - 1);
            // 3D mode finishes once the last bucket holds two crops and the first holds at least
            // one.
            if (lastBucket.size() >= 2 && !this.analyzer.bucketCache.buckets.get(0).isEmpty() && this.analyzer.mode == Mode.MODE_3D) {
                this.analyzer.phaseLiveData.postValue(CaptureStage.FINISHED);
            }
        }
    }
}
