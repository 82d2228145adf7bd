package com.lorrilin.liveness;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Looper;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.ixnolin.faceet.core.app.view_models.BaseAnalyzerViewModel;
import com.ixnolin.faceet.core.business.exceptions.BaseException;
import com.ixnolin.faceet.core.business.helpers.liveness.LivenessAnalyzerListener;
import com.ixnolin.faceet.core.business.helpers.network.RequestFactory;
import com.ixnolin.faceet.core.business.models.LocalFailureError;
import com.ixnolin.faceet.core.business.models.Mode;
import com.ixnolin.faceet.core.business.models.Result;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.PriorityQueue;
import java.util.function.BooleanSupplier;

/**
 * What the screens and the camera do for the liveness engine in a test or the example: portrait frames
 * (540x960) with a drawn face, handed to {@link LivenessAnalyzer} as CameraOvalView / VideoRecorderCallback hand
 * the camera's frames; a readable licence pointing at the stub server; a listener recording the outcome.
 */
public final class LivenessDriver {
    public static final int WIDTH = 540, HEIGHT = 960;
    public static final RectF GUIDE = new RectF(70, 180, 470, 780);

    private LivenessDriver() {
    }

    /** Resets the engine's process-wide singletons and creates the encryptor as the SDK's start does. */
    public static void reset(Context context) throws Exception {
        // These singletons live for the whole process, so without this buckets and state from the
        // previous test would carry into the next.
        FrameBucketCache.instance = null;
        MotionSensorMonitor.INSTANCE = null;
        RequestFactory.INSTANCE = null;
        EccEncryptor.instance = new EccEncryptor(context);
    }

    /** A frame with a face of the given share of the frame (height 1.6 x width), centred; blurred or sharp. */
    public static Bitmap frame(float area, boolean sharp) {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(48, 48, 48));
        // The face's bounding box is w x 1.6w, so w = sqrt(area·W·H/1.6). For area 0.3:
        // 0.3·540·960 = 155520, /1.6 = 97200, so w ≈ 312 and h ≈ 499. The oval itself covers π/4
        // of that box.
        float w = (float) Math.sqrt(area * WIDTH * HEIGHT / 1.6f), h = 1.6f * w;
        float cx = WIDTH / 2f, cy = HEIGHT / 2f;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The blurred frame is a radial fade from skin to background over h/2, with no edge and no
        // features.
        if (!sharp) {
            paint.setShader(new RadialGradient(cx, cy, h / 2f, Color.rgb(224, 176, 144), Color.rgb(48, 48, 48), Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, WIDTH, HEIGHT, paint);
            return bitmap;
        }
        paint.setColor(Color.rgb(224, 176, 144));
        canvas.drawOval(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2, paint);
        // Dark marks are drawn at fixed shares of the face size. With w ≈ 312, the two circles sit
        // about 62 px either side of the centre.
        paint.setColor(Color.rgb(40, 30, 30));
        for (float side : new float[]{-0.2f, 0.2f}) {
            canvas.drawCircle(cx + side * w, cy - 0.1f * h, 0.06f * w, paint);
            canvas.drawRect(cx + side * w - 0.1f * w, cy - 0.18f * h, cx + side * w + 0.1f * w, cy - 0.16f * h, paint);
        }
        canvas.drawRect(cx - 0.15f * w, cy + 0.25f * h, cx + 0.15f * w, cy + 0.28f * h, paint);
        canvas.drawRect(cx - 0.02f * w, cy - 0.02f * h, cx + 0.02f * w, cy + 0.1f * h, paint);
        return bitmap;
    }

    /** A licence that LicenseParser reads, pointing at the url; signed by a key of the test, not the issuer's. */
    public static String licence(String url) throws Exception {
        JsonObject fields = new JsonObject();
        fields.addProperty("apiKey", "test-api-key");
        fields.addProperty("apiUrl", url);
        fields.addProperty("domain", "127.0.0.1");
        fields.addProperty("pin", "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
        byte[] payload = fields.toString().getBytes(StandardCharsets.UTF_8);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair keyPair = generator.generateKeyPair();
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(keyPair.getPrivate());
        signer.update(payload);
        return Base64.encodeToString(payload, Base64.NO_WRAP) + "." + Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    /** Hands one frame to the analyzer, as the camera preview does, and lets the main thread run. */
    public static void feed(LivenessAnalyzer analyzer, Bitmap frame, boolean frontFacing) {
        // Every frame uses the same guide rectangle; only the facing flag varies.
        analyzer.processFrame(new Frame(frame, 0f), new FaceBounds(GUIDE, frontFacing));
        // This runs what the analyzer posted to the main looper, such as a stage change, before
        // the caller reads the stage.
        idle();
    }

    /** Feeds frames of the area until the analyzer reaches the stage; false if it does not within the count. */
    public static boolean feedUntil(LivenessAnalyzer analyzer, float area, boolean frontFacing, CaptureStage stage, int count) {
        // The loop stops as soon as the stage is reached, so fewer than count frames may be fed.
        // The count only bounds the loop when the stage never comes.
        for (int i = 0; i < count && analyzer.phaseLiveData.getValue() != stage; i++)
            feed(analyzer, frame(area, true), frontFacing);
        return analyzer.phaseLiveData.getValue() == stage;
    }

    /**
     * Drives the capture as the video recorder screen does, up to FINISHED: start, a face in the oval, the ready
     * button, steady frames; in 3D the oval animation's end and then a face that comes closer through the zones.
     */
    public static void capture(LivenessAnalyzer analyzer) {
        // The listener and the started and ready flags are set directly, in place of the screen's
        // start and its ready button.
        analyzer.faceDetector.listeners.add(analyzer.frameListener);
        analyzer.phaseLiveData.setValue(CaptureStage.BEFORE_START);
        analyzer.started.set(true);
        // 3D starts at the smallest area, 0.2, because the face then has to come closer through
        // the zones.
        float start = analyzer.mode == Mode.MODE_2D ? 0.3f : 0.2f;
        feed(analyzer, frame(start, true), true);
        analyzer.ready.set(true);
        analyzer.phaseLiveData.setValue(CaptureStage.PRE_CAPTURE_START);
        idle();
        if (analyzer.mode == Mode.MODE_2D) {
            // In 2D there are no zones, so steady frames alone must lead to FINISHED.
            feedUntil(analyzer, start, true, CaptureStage.FINISHED, 30);
            return;
        }
        feedUntil(analyzer, start, true, CaptureStage.CAPTURE_START, 10);
        // This stands in for the end of the oval animation.
        analyzer.stepCompleted.set(true);
        feedUntil(analyzer, start, true, CaptureStage.PRE_CAPTURE_END, 30);
        // The areas run 0.2, 0.3, … 0.8, giving seven in all. The bound of 0.85 keeps 0.8 in even
        // if the float sum drifts slightly above it. Each area is fed twice.
        for (float area = 0.2f; area < 0.85f && analyzer.phaseLiveData.getValue() != CaptureStage.FINISHED; area += 0.1f) {
            feed(analyzer, frame(area, true), false);
            feed(analyzer, frame(area, true), false);
        }
        feedUntil(analyzer, 0.8f, false, CaptureStage.FINISHED, 10);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread run until the condition holds (the request runs on other threads), for at most 10 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 400 rounds of 25 ms give 10 s. On timeout it returns quietly, and the caller's own
        // assertions then fail.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            idle();
            // The check is repeated after idle so no sleep follows once the condition holds.
            if (!condition.getAsBoolean())
                Thread.sleep(25);
        }
    }

    /** The analyzer view model of a screen, reporting to the outcome. */
    public static BaseAnalyzerViewModel viewModel(Application application, Mode mode, Outcome outcome) {
        return new BaseAnalyzerViewModel(application, mode) {
            @Override
            public LivenessAnalyzerListener getLivenessAnalyzerListener() {
                return outcome;
            }
        };
    }

    /** Records what the liveness engine reports. */
    public static final class Outcome implements LivenessAnalyzerListener {
        /**
         * This is volatile because the request completes on other threads while await reads it on
         * the test thread.
         */
        public volatile boolean done;
        public Result result;
        public PriorityQueue<LocalFailureError> failures;
        public BaseException error;

        @Override
        public void onStart() {
        }

        @Override
        public void onRequestSent() {
        }

        @Override
        public void onComplete(Result result, PriorityQueue<LocalFailureError> errors) {
            this.result = result;
            this.failures = errors;
            done = true;
        }

        @Override
        public void onError(BaseException exception) {
            this.error = exception;
            done = true;
        }

        @Override
        public void onPrepareFinished() {
        }
    }
}
