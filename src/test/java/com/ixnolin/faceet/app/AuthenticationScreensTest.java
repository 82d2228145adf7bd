package com.ixnolin.faceet.app;

import static com.ixnolin.example.EidScreens.currentFragment;
import static com.ixnolin.example.EidScreens.navController;
import static com.lorrilin.liveness.LivenessDriver.frame;
import static com.lorrilin.liveness.LivenessDriver.licence;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.authentication.NationalCodeSerialMismatchException;
import com.ixnolin.faceet.app.activities.AuthenticationActivity;
import com.ixnolin.faceet.core.R;
import com.ixnolin.faceet.core.app.custom_views.CameraOvalView;
import com.ixnolin.faceet.core.app.custom_views.FaceOverlayView;
import com.ixnolin.faceet.core.app.custom_views.ProgressStatus;
import com.ixnolin.faceet.core.app.fragments.BaseAnalyzerFragment;
import com.ixnolin.faceet.core.app.fragments.VideoRecorderFragment;
import com.ixnolin.stub.Citizens;
import com.ixnolin.stub.LivenessEndpoints;
import com.ixnolin.stub.MatchEndpoints;
import com.ixnolin.stub.StubServer;
import com.lorrilin.liveness.CaptureStage;
import com.lorrilin.liveness.LicenseValidator;
import com.lorrilin.liveness.LivenessDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Jobs 1 and 2 through their screens on a phone (3D): the activity FaceetSDK.start asks the host to start, the
 * guide, the recorder with a front camera on the shadow CameraManager and drawn faces handed to CameraOvalView as
 * CameraX's analyzer hands them, the analyzer against the stub backend, the result screens. The licence check is
 * passed here only (the product refuses every licence anyone can make); the Choreographer is paused so the clock
 * moves only as the camera's frames do.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AuthenticationScreensTest.PassedLicenceCheck.class)
public class AuthenticationScreensTest {
    private static final String SSN = "0012345679";
    private static final String SERIAL = "0J12345678";
    private static final float FAR = 0.2f, CLOSE = 0.8f;
    private static final int GUIDE = com.ixnolin.faceet.faceet.R.id.userGuideFragment;
    private static final int RECORDER = com.ixnolin.faceet.faceet.R.id.VideoRecorderFragment;
    private static final int ANALYZER = com.ixnolin.faceet.faceet.R.id.AuthenticationAnalyzerFragment;
    private static final int SUCCESS = com.ixnolin.faceet.faceet.R.id.SuccessResultFragment;
    private static final int FAILURE = com.ixnolin.faceet.faceet.R.id.FailureResultFragment;

    /**
     * Replaces LicenseValidator.isValid for this test class only, so any licence passes.
     */
    @Implements(LicenseValidator.class)
    public static class PassedLicenceCheck {
        @Implementation
        public static boolean isValid(String license) {
            return true;
        }
    }

    private Application app;
    private Activity host;
    private StubServer server;
    private ActivityController<AuthenticationActivity> screen;
    private final List<String> matchTokens = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        LivenessDriver.reset(app);
        // With the Choreographer paused, display frames come only when run moves the clock.
        ShadowChoreographer.setPaused(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // the device's part: it plays the recorder's voice prompts and has a front camera with preview-sized outputs
        ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics camera = Shadow.extract(characteristics);
        camera.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        camera.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.PRIVATE, new Size(640, 480)).addOutputSize(ImageFormat.PRIVATE, new Size(320, 240))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480)).addOutputSize(ImageFormat.YUV_420_888, new Size(320, 240))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720)).build());
        camera.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        camera.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1280, 720));
        camera.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        camera.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("1", characteristics);
        server = new StubServer();
        LivenessEndpoints liveness = LivenessEndpoints.mount(server);
        // Every token the match endpoint issues is recorded; assertAuthenticated expects exactly
        // one, equal to the result's token.
        MatchEndpoints.mount(server, liveness, Citizens.load()).onAuthenticationToken((code, token) -> matchTokens.add(token));
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // get() waits until the camera provider has shut down, so the next test binds a fresh
        // camera.
        ProcessCameraProvider.getInstance(app).get().shutdownAsync().get();
        server.stop();
        // resizedImage is static and would otherwise carry over into the next test.
        AuthenticationActivity.resizedImage = null;
    }

    @Test
    public void authenticateByPictureThroughTheScreensEndsWithTheMatchToken() throws Exception {
        FaceetSDK.start(host, SSN, frame(0.3f, true), licence(server.url()), "token", null);
        assertAuthenticated(finish(record(open())));
    }

    @Test
    public void authenticateBySerialThroughTheScreensEndsWithTheMatchToken() throws Exception {
        FaceetSDK.start(host, SSN, SERIAL, licence(server.url()), "token", null);
        assertAuthenticated(finish(record(open())));
    }

    @Test
    public void aStillFaceShowsTheFailureScreenWhoseRetryRecordsAgainAndAnUnknownSerialEndsWithItsCode() throws Exception {
        FaceetSDK.start(host, SSN, SERIAL, licence(server.url()), "token", null);
        AuthenticationActivity activity = open();
        // The face stays close and still through the capture, so liveness fails and the failure
        // screen follows.
        until(startCapture(activity), () -> destination(activity) == ANALYZER, CLOSE);
        await(() -> destination(activity) == FAILURE);
        activity.findViewById(R.id.retry_button).performClick();
        run(100);
        assertEquals(RECORDER, destination(activity));
        assertFalse(activity.isFinishing());

        // A serial the stub citizens don't match ends the activity cancelled, with the exception's
        // code as a string extra.
        FaceetSDK.start(host, SSN, "9Z99999999", licence(server.url()), "token", null);
        AuthenticationActivity mismatch = record(open());
        await(mismatch::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(mismatch).getResultCode());
        assertEquals(Integer.toString(new NationalCodeSerialMismatchException().getCode()),
                shadowOf(mismatch).getResultIntent().getStringExtra(AuthenticationActivity.ERROR_CODE));
    }

    /** A far face is asked to come closer, as the voice asks; a screen closed while its result shows closes quietly. */
    @Test
    public void aFarFaceIsAskedToComeCloserAndAScreenClosedWhileItsResultShowsClosesQuietly() throws Exception {
        FaceetSDK.start(host, SSN, SERIAL, licence(server.url()), "token", null);
        AuthenticationActivity activity = open();
        VideoRecorderFragment recorder = (VideoRecorderFragment) currentFragment(activity);
        until(recorder.cameraOvalView, recorder.readyButton::isEnabled, FAR);
        recorder.readyButton.performClick();
        // A face of area 0.04 is far too small, which makes the recorder show a hint.
        until(recorder.cameraOvalView, () -> recorder.hintTextView.getText().length() > 0, 0.04f);
        assertTrue(recorder.hintTextView.getText().toString(), recorder.hintTextView.getText().toString().contains("closer"));

        BaseAnalyzerFragment analyzer = (BaseAnalyzerFragment) currentFragment(record(activity));
        await(() -> analyzer.waitForAuthenticationResultProcess.getCurrentStatus() == ProgressStatus.OK);
        // The screen is destroyed while the analyzer still has a result to show.
        screen.pause().stop().destroy();
        run(1500); // the result that waited on the closed screen is dropped, with no crash
    }

    /** Starts the activity the host was asked to start, in 3D, and goes through the guide to the recorder. */
    private AuthenticationActivity open() {
        // FaceetSDK.start only asks the host to start the activity for a result, so the test
        // builds that activity itself.
        Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
        screen = Robolectric.buildActivity(AuthenticationActivity.class, started).setup();
        AuthenticationActivity activity = screen.get();
        run(100);
        assertEquals(GUIDE, destination(activity));
        activity.findViewById(R.id.guide_confirm_button).performClick();
        // Gives the navigation from the guide to the recorder a full second of frames.
        run(1000);
        assertEquals(RECORDER, destination(activity));
        assertFalse("the camera started", activity.isFinishing());
        return activity;
    }

    /** Ready, a far face in the small oval, then a close steady face while the oval opens: PRE_CAPTURE_END. */
    private CameraOvalView startCapture(AuthenticationActivity activity) {
        VideoRecorderFragment recorder = (VideoRecorderFragment) currentFragment(activity);
        CameraOvalView oval = recorder.cameraOvalView;
        until(oval, recorder.readyButton::isEnabled, FAR);
        recorder.readyButton.performClick();
        until(oval, () -> recorder.step == CaptureStage.CAPTURE_START, FAR);
        until(oval, () -> recorder.step == CaptureStage.PRE_CAPTURE_END, CLOSE);
        return oval;
    }

    /** The whole capture: then back through the zones while the face scan plays; the farthest zone ends it. */
    private AuthenticationActivity record(AuthenticationActivity activity) {
        CameraOvalView oval = startCapture(activity);
        // From area 0.8 down to 0.2 in tenths, two frames each: 14 frames. The last, farthest
        // frames end the capture.
        for (int tenths = 8; tenths >= 2; tenths--) {
            show(oval, tenths / 10f);
            show(oval, tenths / 10f);
        }
        assertEquals(ANALYZER, destination(activity));
        return activity;
    }

    /** The analyzer's liveness and match against the stub backend, the success screen and its button. */
    private Intent finish(AuthenticationActivity activity) throws InterruptedException {
        await(() -> destination(activity) == SUCCESS);
        activity.findViewById(R.id.confirm_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    private void assertAuthenticated(Intent result) {
        assertTrue(result.getBooleanExtra(AuthenticationActivity.IS_AUTHENTICATED, false));
        assertEquals(1, matchTokens.size());
        assertEquals(matchTokens.get(0), result.getStringExtra(AuthenticationActivity.AUTHENTICATION_REFERENCE_TOKEN));
    }

    /** Hands the oval camera frames of a face of the area until the condition holds (at most 150). */
    private static void until(CameraOvalView oval, BooleanSupplier condition, float area) {
        // At most 150 frames of 30 ms each, about 4.5 s on the paused clock.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++)
            show(oval, area);
        assertTrue(condition.getAsBoolean());
    }

    /** One camera frame: the display draws the oval (Robolectric draws no view), CameraX's analyzer hands the frame. */
    private static void show(CameraOvalView oval, float area) {
        FaceOverlayView overlay = oval.faceOverlayView;
        // Drawing the overlay once makes it lay out the oval the frame is measured against, since
        // Robolectric draws no view.
        overlay.draw(new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888)));
        oval.onPreviewFrame(frame(area, true), 0);
        run(30);
    }

    /** Moves the paused clock display frame by display frame (a vsync is due once per frame delay). */
    private static void run(long millis) {
        Duration frame = ShadowChoreographer.getFrameDelay();
        // The clock moves in whole display frames, rounding up: with a 16 ms frame delay, run(30)
        // moves 32 ms.
        for (long elapsed = 0; elapsed < millis; elapsed += frame.toMillis())
            shadowOf(Looper.getMainLooper()).idleFor(frame);
    }

    /** Lets the main thread run while the requests run on other threads, for at most 10 s. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds of 50 ms on the clock plus 25 ms of real sleep. The sleep lets request
        // threads progress.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            run(50);
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static int destination(AuthenticationActivity activity) {
        // Throws if the graph has no current destination yet.
        return navController(activity).getCurrentDestination().getId();
    }
}
