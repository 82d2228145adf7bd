/*
 * Inflates every layout of the authentication screens under Theme.Faceet and checks that each
 * holds the view ids its code finds. It also checks how the custom views react to their statuses
 * and attributes, and that the navigation graph links the screens through AuthenticationActivity's
 * action ids. The animation test pauses the Choreographer and moves the main looper frame by
 * frame, so each animation advances only as far as the test allows. Lottie compositions are loaded
 * before they are needed and awaited by identity.
 */
package com.ixnolin.faceet.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.fragment.FragmentNavigator;

import com.ixnolin.faceet.app.activities.AuthenticationActivity;
import com.ixnolin.faceet.app.fragments.AuthenticationAnalyzerFragment;
import com.ixnolin.faceet.core.app.fragments.FailureResultFragment;
import com.ixnolin.faceet.core.app.fragments.SuccessResultFragment;
import com.ixnolin.faceet.core.app.fragments.UserGuideFragment;
import com.ixnolin.faceet.core.app.fragments.VideoRecorderFragment;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.ixnolin.faceet.core.app.custom_views.AnimatableTextView;
import com.ixnolin.faceet.core.app.custom_views.CameraOvalView;
import com.ixnolin.faceet.core.app.custom_views.IndeterminateOvalProgressBar;
import com.ixnolin.faceet.core.app.custom_views.RoundedButton;
import com.ixnolin.faceet.core.app.custom_views.ProgressStatus;
import com.ixnolin.faceet.core.app.custom_views.ProgressStatusView;
import com.ixnolin.faceet.eid.app.activities.CardSide;
import com.ixnolin.faceet.eid.app.custom_views.CameraPreview;
import com.ixnolin.faceet.eid.app.custom_views.CardOverlayView;
import com.ixnolin.faceet.eid.app.custom_views.InputTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

/**
 * Every layout of the authentication screens inflates under Theme.Faceet with the views their code looks up,
 * the views built from them read their children as the code expects, and the navigation graph joins the screens
 * by the actions AuthenticationActivity names: guide, recorder, analyzer, success or failure, retry.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreLayoutsTest {
    /**
     * Destination ids of the five screens in the graph, taken from the faceet module's R class.
     */
    private static final int GUIDE = com.ixnolin.faceet.faceet.R.id.userGuideFragment;
    private static final int RECORDER = com.ixnolin.faceet.faceet.R.id.VideoRecorderFragment;
    private static final int ANALYZER = com.ixnolin.faceet.faceet.R.id.AuthenticationAnalyzerFragment;
    private static final int SUCCESS = com.ixnolin.faceet.faceet.R.id.SuccessResultFragment;
    private static final int FAILURE = com.ixnolin.faceet.faceet.R.id.FailureResultFragment;

    /**
     * Each row holds a layout id first, followed by the view ids that must be found in it; rows
     * with only a layout just have to inflate.
     */
    private static final int[][] LAYOUT_IDS = {
            {R.layout.activity_faceet, R.id.fragment_container},
            {R.layout.faceet_custom_action_bar, R.id.action_bar_arrow_button, R.id.action_bar_title},
            {R.layout.fragment_user_guide, R.id.guide_confirm_button, R.id.sound_tip},
            {R.layout.fragment_video_recorder, R.id.camera_oval_view, R.id.hint_text_view, R.id.hint_layout,
                    R.id.top_guideline, R.id.ready_button, R.id.progress_bar_layout, R.id.progress_bar, R.id.progress_bar_text_view},
            {R.layout.fragment_analyzer, R.id.prepare_image_process, R.id.check_liveness_process, R.id.wait_for_liveness_process,
                    R.id.check_authentication_process, R.id.wait_for_authentication_process},
            {R.layout.fragment_success, R.id.confirm_button, R.id.success_text},
            {R.layout.fragment_failure, R.id.retry_button, R.id.general_errors, R.id.smart_errors, R.id.first_warning,
                    R.id.second_warning, R.id.failure_text},
            {R.layout.camera_oval_view},
            {R.layout.camera_preview},
            {R.layout.progress_status_view},
            {R.layout.warning_view},
    };

    @Test
    public void layoutsInflateUnderTheFaceetThemeAndTheGraphJoinsTheScreens() {
        AppCompatActivity activity = themedActivity();
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (int[] layout : LAYOUT_IDS) {
            // Inflating into a fresh FrameLayout gives the layout's root its parent's layout
            // params; with attachToRoot true the returned view is that FrameLayout, and
            // findViewById searches beneath it.
            View root = inflater.inflate(layout[0], new FrameLayout(activity), true);
            for (int i = 1; i < layout.length; i++) {
                // The resource entry name is the assertion message, so a failure names the missing
                // id.
                assertNotNull(activity.getResources().getResourceEntryName(layout[i]), root.findViewById(layout[i]));
            }
        }

        CameraOvalView oval = new CameraOvalView(activity);
        // A CameraOvalView built in code must create its four children itself, including the
        // Lottie view.
        assertEquals(4, oval.getChildCount());
        assertNotNull(oval.lottieAnimationView);

        ProgressStatusView status = (ProgressStatusView) inflater.inflate(R.layout.fragment_analyzer, null)
                .findViewById(R.id.prepare_image_process);
        // A fresh ProgressStatusView is PENDING and shows its static icon.
        assertEquals(ProgressStatus.PENDING, status.getCurrentStatus());
        assertEquals(View.VISIBLE, status.staticIcon.getVisibility());
        status.setStatus(ProgressStatus.LOADING);
        // LOADING shows the pending animation.
        assertEquals(View.VISIBLE, status.pendingAnimation.getVisibility());
        status.setStatus(ProgressStatus.NOT_OK);
        assertEquals(View.VISIBLE, status.resultAnimation.getVisibility());
        // NOT_OK shows the result animation and makes the pending one INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, status.pendingAnimation.getVisibility());

        NavController navController = new NavController(activity);
        // The graph's fragment destinations need a FragmentNavigator registered before it can be
        // inflated.
        navController.getNavigatorProvider().addNavigator(new FragmentNavigator(activity, activity.getSupportFragmentManager(), R.id.fragment_container));
        // Built with new and never launched; only its navigation id getters are used.
        AuthenticationActivity authentication = new AuthenticationActivity();
        NavGraph graph = navController.getNavInflater().inflate(authentication.getNavigationGraphId());
        assertEquals(GUIDE, graph.getStartDestinationId());
        assertEquals(UserGuideFragment.class.getName(), screen(graph, GUIDE));
        // Each row lists the source destination, the action id AuthenticationActivity names, and
        // the destination that action must reach; the last row sends a retry from failure back to
        // the recorder.
        int[][] steps = {
                {GUIDE, authentication.getGuideNavigationId(), RECORDER},
                {RECORDER, authentication.getVideoRecordedFinishedNavigationId(), ANALYZER},
                {ANALYZER, authentication.getSuccessResultNavigationId(), SUCCESS},
                {ANALYZER, authentication.getFailureResultNavigationId(), FAILURE},
                {FAILURE, authentication.getRetryNavigationId(), RECORDER},
        };
        for (int[] step : steps) {
            assertEquals(step[2], graph.findNode(step[0]).getAction(step[1]).getDestinationId());
        }
        assertEquals(VideoRecorderFragment.class.getName(), screen(graph, RECORDER));
        assertEquals(AuthenticationAnalyzerFragment.class.getName(), screen(graph, ANALYZER));
        assertEquals(SuccessResultFragment.class.getName(), screen(graph, SUCCESS));
        assertEquals(FailureResultFragment.class.getName(), screen(graph, FAILURE));
    }

    /** The custom attributes the layouts set reach the views (attr ids pinned to the hand-written R.styleable's). */
    @Test
    public void layoutsSetTheCustomAttributesTheirViewsRead() {
        AppCompatActivity activity = themedActivity();
        View recorder = LayoutInflater.from(activity).inflate(R.layout.fragment_video_recorder, null);
        // The recorder layout sets the oval's ratio through a custom attribute; 0.58 must arrive
        // exactly, with a delta of 0.
        assertEquals(0.58f, ((CameraOvalView) recorder.findViewById(R.id.camera_oval_view)).faceOverlayView.currentRatio, 0f);

        // The eID layouts are inflated under their own Theme_Faceet_EID, wrapped around the
        // faceet-themed activity.
        LayoutInflater eid = LayoutInflater.from(new ContextThemeWrapper(activity, com.ixnolin.faceet.eid.R.style.Theme_Faceet_EID));
        CameraPreview scanner = eid.inflate(com.ixnolin.faceet.eid.R.layout.activity_scanner, null)
                .findViewById(com.ixnolin.faceet.eid.R.id.camera_preview);
        // The scanner layout's attribute selects the back camera.
        assertEquals(CameraSelector.LENS_FACING_BACK, scanner.lensFacing);
        InputTextView phone = eid.inflate(com.ixnolin.faceet.eid.R.layout.fragment_phone_number, null)
                .findViewById(com.ixnolin.faceet.eid.R.id.phone_input);
        // The phone input's title comes from its attribute, which is the phone_number string.
        assertEquals(activity.getString(com.ixnolin.faceet.eid.R.string.phone_number), phone.titleView.getText().toString());
    }

    /** The animated views end where their last request puts them, whatever animation was still running. */
    @Test
    public void animatedViewsEndInTheStateLastAskedFor() throws Exception {
        ShadowChoreographer.setPaused(true); // animations move only as the test moves the clock
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme has to be set before setup so the activity creates its views under it.
        controller.get().setTheme(R.style.Theme_Faceet);
        AppCompatActivity activity = controller.setup().get();
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        AnimatableTextView hint = new AnimatableTextView(activity);
        FrameLayout.LayoutParams below = new FrameLayout.LayoutParams(200, 50);
        below.topMargin = 200;
        // The hint sits 200 px down, which is the position it must return to after being hidden
        // and shown.
        parent.addView(hint, below);
        RoundedButton button = new RoundedButton(activity);
        parent.addView(button);
        CardOverlayView overlay = new CardOverlayView(activity);
        parent.addView(overlay, new FrameLayout.LayoutParams(300, 300));
        idleFor(100);

        hint.setVisibility(View.INVISIBLE);
        idleFor(1000);
        // After a second hidden, showing the hint again must bring it back to its laid-out
        // position rather than leaving it where the hiding animation ended.
        hint.setVisibility(View.VISIBLE);
        idleFor(1000);
        // getY is the top margin plus translation, so 200 within half a pixel means the
        // translation has returned to zero.
        assertEquals(200f, hint.getY(), 0.5f);

        button.setVisibility(View.GONE);
        idleFor(100);
        // Showing the button 100 ms into its hiding animation must leave it visible and fully
        // opaque once the frames have run.
        button.setVisibility(View.VISIBLE);
        idleFor(1000);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(1f, button.getAlpha(), 0f);

        overlay.draw(new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888))); // the display's draw
        // A draw clears the dirty flag, so the next assertion sees only what setType changes.
        assertFalse(overlay.isDirty());
        // Switching to the rear side must invalidate the overlay so its guide is drawn again.
        overlay.setType(CardSide.REAR);
        assertTrue("the rear side's guide is drawn", overlay.isDirty());

        IndeterminateOvalProgressBar progress = new IndeterminateOvalProgressBar(activity);
        // The bar needs its oval's bounds before it turns; here a 100 x 150 rectangle.
        progress.setCoordinate(new RectF(0, 0, 100, 150));
        progress.setVisibility(View.VISIBLE);
        idleFor(100);
        // After 100 ms of frames the arcs' angle has moved above zero.
        assertTrue("the arcs turn", progress.angle > 0f);

        // Inflated into the attached parent so the status view belongs to the shown window.
        ProgressStatusView status = (ProgressStatusView) LayoutInflater.from(activity).inflate(R.layout.fragment_analyzer, parent)
                .findViewById(R.id.prepare_image_process);
        // parsed and cached before the view asks, so that the view is handed these very compositions
        LottieComposition success = LottieCompositionFactory.fromRawResSync(activity, R.raw.success_animation).getValue();
        LottieComposition failure = LottieCompositionFactory.fromRawResSync(activity, R.raw.failed_animation).getValue();
        // OK loads the success composition into the result animation.
        status.setStatus(ProgressStatus.OK);
        awaitComposition(status.resultAnimation, success);
        status.resultAnimation.getDrawable().setVisible(true, false); // the shown window's (Robolectric's stays hidden)
        // Once the drawable is visible, the success composition must be playing.
        assertTrue(status.resultAnimation.isAnimating());
        status.setStatus(ProgressStatus.NOT_OK);
        // Switching to NOT_OK replaces it with the failure composition, even while the success
        // animation is still running.
        awaitComposition(status.resultAnimation, failure);
    }

    /**
     * Lottie delivers its composition through the main looper, so this idles the looper and sleeps
     * 10 ms per round, for at most 200 rounds, roughly two seconds, then asserts the very same
     * composition object.
     */
    private static void awaitComposition(LottieAnimationView view, LottieComposition expected) throws InterruptedException {
        for (int i = 0; i < 200 && view.getComposition() != expected; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertSame(expected, view.getComposition());
    }

    /** Moves the paused clock display frame by display frame (a vsync is due once per frame delay). */
    private static void idleFor(long millis) {
        // With a frame delay of 10 ms, for example, idleFor(100) runs 10 steps of the looper, each
        // one frame long.
        Duration frame = ShadowChoreographer.getFrameDelay();
        for (long elapsed = 0; elapsed < millis; elapsed += frame.toMillis())
            shadowOf(Looper.getMainLooper()).idleFor(frame);
    }

    /**
     * Sets Theme.Faceet before create and stops there; inflating layouts needs no start or resume.
     */
    private static AppCompatActivity themedActivity() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.Theme_Faceet);
        return controller.create().get();
    }

    /**
     * Reads the fragment class that the graph's destination id names.
     */
    private static String screen(NavGraph graph, int id) {
        return ((FragmentNavigator.Destination) graph.findNode(id)).getClassName();
    }
}
