/*
 * Runs the liveness engine under Robolectric against a stub server. Frames are either captured
 * through LivenessDriver or put straight into FrameBucketCache. A view model with an Outcome
 * listener then analyzes a Configuration whose licence points at the server. Each test checks the
 * Result, the first LocalFailureError, or the exception that was reported. Before every test the
 * singletons are reset and a fresh server is mounted with the liveness endpoints; the server is
 * stopped after every test. Further tests cover the steady-frame count, disposing a detection
 * stream and the licence checks.
 */
package com.lorrilin.liveness;

import static com.lorrilin.liveness.LivenessDriver.await;
import static com.lorrilin.liveness.LivenessDriver.capture;
import static com.lorrilin.liveness.LivenessDriver.feed;
import static com.lorrilin.liveness.LivenessDriver.feedUntil;
import static com.lorrilin.liveness.LivenessDriver.frame;
import static com.lorrilin.liveness.LivenessDriver.licence;
import static com.lorrilin.liveness.LivenessDriver.viewModel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.RectF;

import org.robolectric.RuntimeEnvironment;

import com.ixnolin.faceet.core.app.view_models.BaseAnalyzerViewModel;
import com.ixnolin.faceet.core.business.exceptions.BaseException;
import com.ixnolin.faceet.core.business.models.Configuration;
import com.ixnolin.faceet.core.business.models.LocalFailureError;
import com.ixnolin.faceet.core.business.models.Mode;
import com.ixnolin.stub.LivenessEndpoints;
import com.ixnolin.stub.StubServer;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Jobs 1 and 2 behind the licence check: frames in, capture stages, the liveness request to the stub server, a
 * Result out; and the branches the engine has on the way.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LivenessEngineTest {
    /**
     * Every Configuration carries this value, and endpoints.livenessToken(SSN) gives the token the
     * stub server is expected to return for it.
     */
    private static final String SSN = "0012345678";

    private Application app;
    private StubServer server;
    private LivenessEndpoints endpoints;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clears the cache, sensor and request singletons so that no test sees the buckets or
        // clients of an earlier one.
        LivenessDriver.reset(app);
        server = new StubServer();
        endpoints = LivenessEndpoints.mount(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The licence is signed by a test key and names this test's server URL; commissionToken may be
     * null, as in the 3D tests.
     */
    private Configuration configuration(String commissionToken) throws Exception {
        return new Configuration(SSN, licence(server.url()), commissionToken, "AUTHENTICATION");
    }

    @Test
    public void liveness2DFromCapturedFramesGivesTheServersToken() throws Exception {
        LivenessAnalyzer analyzer = new LivenessAnalyzer(app, Mode.MODE_2D);
        // capture drives the analyzer as the screen would; the 2D path must leave an audit trail
        // image in the cache.
        capture(analyzer);
        assertEquals(CaptureStage.FINISHED, analyzer.phaseLiveData.getValue());
        assertNotNull(analyzer.bucketCache.auditTrailImage);

        LivenessDriver.Outcome outcome = new LivenessDriver.Outcome();
        // The request runs on other threads, so the result only arrives after await; errors go to
        // the same Outcome through the lambda.
        viewModel(app, Mode.MODE_2D, outcome).analyze(configuration("commission-2d"), e -> outcome.onError(e));
        await(() -> outcome.done);
        assertNull(outcome.error);
        assertTrue(outcome.result.getResult());
        assertNotNull(outcome.result.getToken());
        assertEquals(endpoints.livenessToken(SSN), outcome.result.getToken());
    }

    @Test
    public void liveness3DFromAFaceComingCloserGivesTheServersToken() throws Exception {
        LivenessAnalyzer analyzer = new LivenessAnalyzer(app, Mode.MODE_3D);
        capture(analyzer);
        assertEquals(CaptureStage.FINISHED, analyzer.phaseLiveData.getValue());
        // After a face that comes closer through the zones, every 3D bucket must hold at least one
        // crop.
        for (List<FaceCrop> bucket : analyzer.bucketCache.buckets)
            assertFalse(bucket.isEmpty());

        LivenessDriver.Outcome outcome = new LivenessDriver.Outcome();
        viewModel(app, Mode.MODE_3D, outcome).analyze(configuration(null), e -> outcome.onError(e));
        await(() -> outcome.done);
        assertNull(outcome.error);
        assertTrue(outcome.result.getResult());
        assertEquals(endpoints.livenessToken(SSN), outcome.result.getToken());
    }

    /** No audit trail image → OUT_OF_FRAME_2D; the screen's retry, with the image, is analyzed. */
    @Test
    public void noAuditTrailImageIsOutOfFrame2D() throws Exception {
        // One bucket and no audit trail image; the result is read without await, so this failure
        // is reported before analyze returns and before any request is made.
        FrameBucketCache.initialize(1);
        LivenessDriver.Outcome outcome = new LivenessDriver.Outcome();
        BaseAnalyzerViewModel viewModel = viewModel(app, Mode.MODE_2D, outcome);
        viewModel.analyze(configuration(null), e -> outcome.onError(e));
        assertFalse(outcome.result.getResult());
        assertEquals(LocalFailureError.OUT_OF_FRAME_2D, outcome.failures.peek());

        // Cleared so that await below waits for the retry's outcome and not the first call's.
        outcome.done = false;
        // Set on the same cache instance the view model reads, as the screen's retry would provide
        // it.
        FrameBucketCache.getInstance().auditTrailImage = frame(0.3f, true);
        viewModel.analyze(configuration("commission-retry"), e -> outcome.onError(e));
        await(() -> outcome.done);
        assertNull(outcome.error);
        assertTrue(outcome.result.getResult());
    }

    /** Empty steps: all, or some but not the last → OUT_OF_FRAME_3D; only the first, or the last among them → MOVE_CLOSE. */
    @Test
    public void emptyStepsAreOutOfFrameOrMoveClose() throws Exception {
        assertEquals(LocalFailureError.OUT_OF_FRAME_3D, analyze3DWithEmptySteps(0, 1, 2, 3, 4, 5, 6));
        assertEquals(LocalFailureError.OUT_OF_FRAME_3D, analyze3DWithEmptySteps(2, 3));
        assertEquals(LocalFailureError.MOVE_CLOSE, analyze3DWithEmptySteps(0));
        assertEquals(LocalFailureError.MOVE_CLOSE, analyze3DWithEmptySteps(5, 6));
    }

    /**
     * Fills seven sharp buckets except the listed steps and returns the failure read right after
     * analyze, without await, since local failures come back synchronously.
     */
    private LocalFailureError analyze3DWithEmptySteps(int... empty) throws Exception {
        fillBuckets(true, empty);
        LivenessDriver.Outcome outcome = new LivenessDriver.Outcome();
        viewModel(app, Mode.MODE_3D, outcome).analyze(configuration(null), e -> outcome.onError(e));
        assertFalse(outcome.result.getResult());
        // The head of the PriorityQueue, that is the least element by its ordering, is the failure
        // compared.
        return outcome.failures.peek();
    }

    /** Blurred frames → LENS, on the screen's retry too. */
    @Test
    public void blurredFramesAreLens() throws Exception {
        // Every bucket holds a blurred face, with none left empty.
        fillBuckets(false);
        LivenessDriver.Outcome outcome = new LivenessDriver.Outcome();
        BaseAnalyzerViewModel viewModel = viewModel(app, Mode.MODE_3D, outcome);
        // The same view model is used twice, the second call standing for the screen's retry;
        // Outcome's fields are overwritten each time and must report LENS again with no error.
        for (int attempt = 0; attempt < 2; attempt++) {
            viewModel.analyze(configuration(null), e -> outcome.onError(e));
            assertNull(outcome.error);
            assertFalse(outcome.result.getResult());
            assertEquals(LocalFailureError.LENS, outcome.failures.peek());
        }
    }

    /** The final stage needs its steady frames in a row: a frame out of place in between counts them again. */
    @Test
    public void steadyFramesCountOnlyInARow() {
        LivenessAnalyzer analyzer = new LivenessAnalyzer(app, Mode.MODE_2D);
        // Sets up the listener, the flags and the stages as capture does, but stops short of the
        // final stage.
        analyzer.faceDetector.listeners.add(analyzer.frameListener);
        analyzer.phaseLiveData.setValue(CaptureStage.BEFORE_START);
        analyzer.started.set(true);
        analyzer.ready.set(true);
        analyzer.phaseLiveData.setValue(CaptureStage.PRE_CAPTURE_START);
        assertTrue(feedUntil(analyzer, 0.3f, true, CaptureStage.CAPTURE_START, 10));
        // Nine steady frames after CAPTURE_START; the assertion below expects the out-of-place
        // frame to leave the stage at PRE_CAPTURE_START instead of letting the count finish.
        for (int i = 0; i < 9; i++)
            feed(analyzer, frame(0.3f, true), true);

        // the camera's next two frames, before the main thread runs: the face too close, then steady again
        analyzer.processFrame(new Frame(frame(0.8f, true), 0f), new FaceBounds(LivenessDriver.GUIDE, true));
        analyzer.processFrame(new Frame(frame(0.3f, true), 0f), new FaceBounds(LivenessDriver.GUIDE, true));
        LivenessDriver.idle();
        assertEquals(CaptureStage.PRE_CAPTURE_START, analyzer.phaseLiveData.getValue());
    }

    /** A detection stream disposed before it completes (its screen's view model cleared) releases the pipeline. */
    @Test
    public void disposedDetectionReleasesThePipeline() {
        // The trampoline runs work meant for the main thread on the calling thread; the reset in
        // finally keeps other tests on the default scheduler.
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> Schedulers.trampoline());
        try {
            DetectionPipeline pipeline = new DetectionPipeline(new FaceDetector(app));
            // blockingFirst disposes the stream after its first item, while the second frame is
            // still pending, which is the disposal the test is about.
            pipeline.detectAll(new ArrayList<>(Arrays.asList(frame(0.3f, true), frame(0.5f, true)))).blockingFirst();
            assertFalse(pipeline.running);
            assertNull(pipeline.detector.detectionListener);
        } finally {
            RxAndroidPlugins.reset();
        }
    }

    @Test
    public void aServerErrorBodyBecomesItsException() throws Exception {
        // A single bucket with an audit image is enough for a 2D analyze without capturing.
        FrameBucketCache.initialize(1);
        FrameBucketCache.getInstance().auditTrailImage = frame(0.3f, true);
        LivenessDriver.Outcome first = new LivenessDriver.Outcome();
        // The first use of "commission-1" must succeed so that the second call below repeats it.
        viewModel(app, Mode.MODE_2D, first).analyze(configuration("commission-1"), e -> first.onError(e));
        await(() -> first.done);
        assertTrue(first.result.getResult());

        // the same commission again: the server answers DuplicateStepForCommissionException
        LivenessDriver.Outcome second = new LivenessDriver.Outcome();
        AtomicReference<BaseException> reported = new AtomicReference<>();
        // The error is caught by this consumer; second.done staying false shows that the
        // listener's onError is not called for it.
        viewModel(app, Mode.MODE_2D, second).analyze(configuration("commission-1"), reported::set);
        await(() -> reported.get() != null);
        assertTrue(reported.get() instanceof DuplicateStepException);
        assertFalse(second.done);
    }

    @Test
    public void licenceIsReadableButRefused() throws Exception {
        String licence = licence(server.url());
        assertEquals(server.url(), com.liveness.LicenseParser.getApiUrl(licence));
        // The licence parses but is refused because a test key signed it; a string that is not a
        // licence is refused as well.
        assertFalse(LicenseValidator.isValid(licence));
        assertFalse(LicenseValidator.isValid("not a licence"));
    }

    /** Fills each of the 7 buckets but the empty ones with a frame whose face is sharp or blurred. */
    private static void fillBuckets(boolean sharp, int... empty) {
        FrameBucketCache.initialize(7);
        FrameBucketCache cache = FrameBucketCache.getInstance();
        Bitmap audit = frame(0.3f, true);
        cache.auditTrailImage = audit;
        // The last bitmap holds the closest face, with an area share of 0.8.
        cache.setLastBitmap(frame(0.8f, true));
        for (int step = 0; step < 7; step++) {
            boolean skip = false;
            for (int e : empty)
                skip |= e == step;
            if (skip)
                continue;
            // The area grows by 0.1 per step, from 0.2 at step 0 to 0.8 at step 6; for step 0, w =
            // sqrt(0.2 × 540 × 960 / 1.6) ≈ 254.6 and h ≈ 407.3.
            float area = 0.2f + 0.1f * step;
            float w = (float) Math.sqrt(area * LivenessDriver.WIDTH * LivenessDriver.HEIGHT / 1.6f), h = 1.6f * w;
            // This is the same centred box that frame draws, so for step 0 the bounds are about
            // (142.7, 276.4, 397.3, 683.6) and match the painted face.
            RectF bounds = new RectF((LivenessDriver.WIDTH - w) / 2, (LivenessDriver.HEIGHT - h) / 2,
                    (LivenessDriver.WIDTH + w) / 2, (LivenessDriver.HEIGHT + h) / 2);
            cache.addToBucket(new FaceCrop(frame(area, sharp), bounds), step);
        }
    }
}
