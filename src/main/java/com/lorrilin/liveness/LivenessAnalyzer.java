/*
 * Runs the liveness capture flow. Each camera frame goes through processFrame, which checks the
 * resolution once, flags dark scenes, rotates and mirrors the bitmap, and hands it to the face
 * detector, whose results reach its registered listeners. Stages posted to phaseLiveData drive
 * onPhaseChanged: it clears FrameBucketCache, switches the analyzing flag, starts the 3D countdown
 * and motion monitoring, and on FINISHED closes the detector and rates the recorded motion.
 * handleSteadyState and handleSteadyStateWithFinal count consecutive NEED_STEADY frames before
 * moving to a stage. State is shared through atomic flags, counters and LiveData that
 * LivenessViewModel.reset also clears.
 */
package com.lorrilin.liveness;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.CountDownTimer;
import android.util.Log;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import com.ixnolin.faceet.core.business.exceptions.BaseException;
import com.ixnolin.faceet.core.business.models.Mode;
import com.ixnolin.faceet.core.utils.ImageUtils;
import com.ixnolin.faceet.core.utils.LoggerUtil;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * LivenessAnalyzer is responsible for face detection and handling capture phases.
 */
public final class LivenessAnalyzer {

    public static final String TAG = LoggerUtil.getTag(LivenessAnalyzer.class);
    public FaceState lastFaceState = FaceState.UNKNOWN;
    public final Mode mode;
    /**
     * The steady counter is advanced and cleared by the two handleSteady methods.
     * LivenessViewModel.reset sets all three counters back to 0.
     */
    public int steadyCount = 0, askewCount = 0, notTooCloseCount = 0;
    public CountDownTimer timer;
    /**
     * One [min, max] pair per step. zonesFor builds a new array on each call, so checkResolution
     * can rewrite zone 0 for this analyzer alone.
     */
    public final float[][] zones;
    public final FrameFaceDetector faceDetector;
    public final FrameBucketCache bucketCache;
    public FaceBounds guideFrame;
    public final MutableLiveData<BaseException> errorLiveData;
    public final MutableLiveData<Object> resultLiveData;
    public final MutableLiveData<Boolean> analyzingLiveData;
    public final MutableLiveData<FaceState> frameLiveData;
    public final MutableLiveData<CaptureStage> phaseLiveData;
    public final MutableLiveData<Boolean> darkLiveData;
    public final MutableLiveData<Float> shiftLiveData;
    public final AtomicBoolean started;
    public final AtomicBoolean ready;
    public final AtomicBoolean analyzing;
    public final AtomicBoolean busy;
    public final AtomicBoolean stepCompleted;
    public final MotionSensorMonitor motionMonitor;
    public float lastDistance;
    public final FaceFrameHandler frameListener = new FaceFrameHandler(this);
    /**
     * Its 90,000 pixels are the reference that checkResolution divides by the camera pixel count
     * in 2D mode.
     */
    public final static Size ANALYSIS_SIZE = new Size(300, 300);
    /**
     * parseDeviceType("SMARTPHONE") returns 2, so this is always 1.7777778 (16:9).
     */
    public final static float ASPECT_RATIO = DeviceTypeParser.parseDeviceType("smartphone".toUpperCase()) == 1 ? 1f : 1.7777778f;

    /**
     * Constructor.
     *
     * @param context The context.
     * @param mode    The mode used to determine step zones and other behaviors.
     */
    public LivenessAnalyzer(@NonNull Context context, @NonNull final Mode mode) {
        // Zones come first because the cache needs one bucket per zone.
        this.zones = StepZones.zonesFor(mode);
        this.mode = mode;
        this.faceDetector = new FrameFaceDetector(context);
        FrameBucketCache.initialize(zones.length);
        bucketCache = FrameBucketCache.getInstance();
        errorLiveData = new MutableLiveData<>();
        resultLiveData = new MutableLiveData<>();
        analyzingLiveData = new MutableLiveData<>(false);
        frameLiveData = new MutableLiveData<>();
        phaseLiveData = new MutableLiveData<>();
        darkLiveData = new MutableLiveData<>(false);
        shiftLiveData = new MutableLiveData<>();
        started = new AtomicBoolean();
        ready = new AtomicBoolean();
        analyzing = new AtomicBoolean();
        busy = new AtomicBoolean();
        stepCompleted = new AtomicBoolean();
        motionMonitor = MotionSensorMonitor.getInstance(context);
        // observeForever must be called on the main thread. From here on, every stage posted to
        // phaseLiveData runs onPhaseChanged.
        phaseLiveData.observeForever(stage -> onPhaseChanged(mode, stage));
    }

    /**
     * Handles phase change events.
     *
     * @param mode    The mode used to determine the behavior.
     * @param capture The capture phase.
     */
    public void onPhaseChanged(@NonNull Mode mode, @NonNull CaptureStage capture) {
        switch (capture) {
            // Both start stages stop analysis and wipe the cached bitmaps and every bucket, so
            // frames from an earlier attempt are not kept.
            case BEFORE_START:
            case PRE_CAPTURE_START:
                analyzing.set(false);
                bucketCache.lastBitmap = null;
                bucketCache.previousBitmap = null;
                bucketCache.auditTrailImage = null;
                for (List<FaceCrop> bucket : bucketCache.buckets)
                    bucket.clear();
                break;
            case CAPTURE_START:
                // In 3D mode this stage leaves analyzing unchanged; analysis turns on at
                // PRE_CAPTURE_END instead.
                if (mode == Mode.MODE_2D)
                    analyzing.set(true);
                break;
            case PRE_CAPTURE_END:
                if (mode == Mode.MODE_3D) {
                    // The timer is created only once, so repeated PRE_CAPTURE_END posts do not
                    // restart the countdown.
                    if (timer == null) {
                        timer = new CaptureCountdownTimer(this);
                        timer.start();
                    }
                }
            // PRE_CAPTURE_END falls through to here in every mode, so it also turns analysis and
            // motion monitoring on.
            case CAPTURE_END:
                analyzing.set(true);
                // compareAndSet changes the flag only when it differs, which makes repeated stages
                // harmless.
                motionMonitor.active.compareAndSet(false, true);
                break;
            case FINISHED:
                analyzing.set(false);
                faceDetector.detector.close();
                motionMonitor.active.compareAndSet(true, false);
                float motionSum = motionMonitor.accumulatedMotion;
                // Status 1 is left as it is. Otherwise the mean motion per sample decides: for
                // example, a sum of 1.2 over 10 samples gives 0.12, which is above 0.075, so the
                // status becomes 2; a smaller mean gives 3.
                if (motionSum != 0f && motionMonitor.sensorStatus != 1) {
                    if (motionSum / motionMonitor.sampleCount > 0.075f)
                        motionMonitor.sensorStatus = 2;
                    else
                        motionMonitor.sensorStatus = 3;
                }
                if (timer != null)
                    timer.cancel();
                int totalFramesCount = 0;
                for (List<FaceCrop> bucket : bucketCache.buckets)
                    totalFramesCount += bucket.size();
                Log.d(TAG, "Capturing frames have been finished, total frames count: " + totalFramesCount);
                break;
        }
    }

    /**
     * Checks the given frame and passes it, rotated and mirrored, to the face detector.
     *
     * @param frame The frame to process.
     * @param guideFrame The face bounds kept for this frame.
     */
    public void processFrame(@NonNull Frame frame, @NonNull FaceBounds guideFrame) {
        // Frames that arrive before started is set are dropped silently.
        if (!started.get())
            return;
        try {
            checkResolution(frame);
        } catch (CameraResolutionException e) {
            errorLiveData.postValue(e);
            return;
        }
        // Once dark has been posted, the brightness test is skipped for later frames.
        if (!darkLiveData.getValue()) {
            int height = 64;
            // Scales to 64 rows while keeping the aspect ratio. For example, a 480-wide, 640-high
            // frame gives 64 / (640 / 480) = 48 columns.
            int width = (int) (height / ((float) frame.bitmap.getHeight() / frame.bitmap.getWidth()));
            int[][] luminanceArray = ImageUtils.toGrayscaleMatrix(Bitmap.createScaledBitmap(frame.bitmap, width, height, true));
            float luminanceSum = 0;
            int rowLength = luminanceArray.length;
            int lineLength = luminanceArray[0].length;
            for (int row = 0; row < rowLength; row++) {
                for (int column = 0; column < lineLength; column++) {
                    // Masking keeps each value in the range 0 to 255.
                    luminanceSum += luminanceArray[row][column] & 0xFF;
                }
            }
            // A mean brightness between 0 and 50, both excluded, marks the scene as dark; an
            // all-zero frame does not.
            if ((luminanceSum / (rowLength * lineLength)) < 50 && (luminanceSum / (rowLength * lineLength)) > 0)
                darkLiveData.postValue(true);
        }
        Bitmap originalBitmap = frame.bitmap;
        float rotation = frame.rotation;
        // Rotations of 0 and 360 degrees need no new bitmap.
        if (rotation != 0f && rotation != 360) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            originalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
        }
        Matrix matrix = new Matrix();
        // Mirrors left to right around the centre, so the detector sees the image flipped
        // horizontally.
        matrix.postScale(-1, 1, originalBitmap.getWidth() / 2f, originalBitmap.getHeight() / 2f);
        originalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
        // Stored before detect so the guide bounds for this frame are in place when the
        // asynchronous result is handled.
        this.guideFrame = guideFrame;
        faceDetector.detector.detect(originalBitmap);
    }

    /**
     * Checks the resolution of the first given frame only and, in 2D mode, adapts the step zone
     * for lower resolutions.
     *
     * @param frame The frame to check.
     * @throws CameraResolutionException If the resolution is lower than the desired resolution.
     */
    public void checkResolution(@NonNull final Frame frame) throws CameraResolutionException {
        // getAndSet makes only the first call do the check. This holds even when that call throws,
        // because busy is already true by then.
        if (busy.getAndSet(true))
            return;
        double currentPixelsCount = (frame.bitmap.getHeight() * frame.bitmap.getWidth()) / 1000000d;
        // Below 0.3 megapixels the frame is rejected. For example, 640 × 480 = 0.3072 passes,
        // while 480 × 360 = 0.1728 throws.
        if (currentPixelsCount < 0.3f)
            throw new CameraResolutionException();

        if (mode == Mode.MODE_2D) {
            double desiredPixelsCount = ANALYSIS_SIZE.getHeight() * ANALYSIS_SIZE.getWidth();
            float ratio = (float) (desiredPixelsCount / (1000000d * currentPixelsCount));
            // For 2D cameras under 0.7 megapixels, the zone starts at 90,000 divided by the pixel
            // count. For example, 640 × 480 gives 0.293, so the zone becomes [0.293, 0.543] and
            // shiftLiveData receives 0.293 − 0.15 = 0.143.
            if (currentPixelsCount < 0.7f) {
                float[] zone = zones[0];
                float diff = ratio - zone[0];
                zone[0] = ratio;
                zone[1] = (float) (ratio + 0.25d);
                shiftLiveData.postValue(diff);
            }
        }
    }

    /**
     * Handles steady state and updates phase if conditions are met.
     *
     * @param state The current face state.
     * @param stage The current capture stage.
     * @param requiredFrames The number of steady frames required.
     */
    public void handleSteadyState(@NonNull FaceState state, @NonNull CaptureStage stage, int requiredFrames) {
        // Counts consecutive NEED_STEADY frames; any other state starts the count again.
        if (state == FaceState.NEED_STEADY)
            steadyCount++;
        else
            steadyCount = 0;
        // For example, with requiredFrames = 3, the stage is posted on the third NEED_STEADY frame
        // in a row, and counting restarts from 0.
        if (steadyCount >= requiredFrames) {
            phaseLiveData.postValue(stage);
            steadyCount = 0;
        }
    }

    /**
     * Handles steady state and updates phase if conditions are met, with a final stage.
     *
     * @param state             The current face state.
     * @param stage             The current capture stage.
     * @param finalCaptureStage The final capture stage.
     * @param requiredFrames    The number of steady frames required.
     */
    public void handleSteadyStateWithFinal(@NonNull FaceState state, @NonNull CaptureStage stage, @NonNull CaptureStage finalCaptureStage, int requiredFrames) {
        if (state == FaceState.NEED_STEADY)
            steadyCount++;
        else {
            // Any state other than NEED_STEADY resets the count, clears stepCompleted and posts
            // the non-final stage again.
            steadyCount = 0;
            stepCompleted.set(false);
            phaseLiveData.postValue(stage);
        }
        // Moving to FINISHED needs only the count. Any other final stage also needs stepCompleted
        // to be true, and getAndSet consumes it; the && means the flag is cleared only once the
        // count has been reached.
        if ((finalCaptureStage == CaptureStage.FINISHED ? steadyCount >= requiredFrames : steadyCount >= requiredFrames && stepCompleted.getAndSet(false))) {
            phaseLiveData.postValue(finalCaptureStage);
            steadyCount = 0;
        }
    }
}
