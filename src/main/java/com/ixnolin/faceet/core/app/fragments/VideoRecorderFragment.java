/*
 * Runs the liveness video capture screen: it binds the camera oval, hint banner, ready button and
 * progress bar, then reacts to LiveData published by the shared LivenessViewModel's analyzer.
 * onViewCreated needs its steps in order: initObjects sets mode and the permission launcher,
 * checkCameraPermission uses that launcher, initViews binds the views, and initObservers builds
 * the view model from mode and observes it. Phase changes move the UI from the ready button
 * through pre-capture and capture to the finish. Frame verdicts drive the banner, the oval tint
 * and the voice prompts, and onStop releases camera, sensors and audio.
 */
package com.ixnolin.faceet.core.app.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.lorrilin.liveness.CameraPermissionException;
import com.lorrilin.liveness.CaptureCountdownTimer;
import com.lorrilin.liveness.CaptureStage;
import com.lorrilin.liveness.ContextHelper;
import com.lorrilin.liveness.DeviceTypeParser;
import com.lorrilin.liveness.FaceState;
import com.lorrilin.liveness.LivenessAnalyzer;
import com.lorrilin.liveness.LivenessViewModel;
import com.lorrilin.liveness.MotionSensorMonitor;
import com.lorrilin.liveness.SoundPlayer;
import com.lorrilin.liveness.Verdict;
import com.ixnolin.faceet.core.R;
import com.ixnolin.faceet.core.app.activities.FaceetBaseActivity;
import com.ixnolin.faceet.core.app.custom_views.AnimatableTextView;
import com.ixnolin.faceet.core.app.custom_views.CameraOvalCallback;
import com.ixnolin.faceet.core.app.custom_views.CameraOvalView;
import com.ixnolin.faceet.core.app.custom_views.FaceOverlayView;
import com.ixnolin.faceet.core.business.exceptions.BaseException;
import com.ixnolin.faceet.core.business.models.Mode;
import com.ixnolin.faceet.core.utils.LoggerUtil;

public final class VideoRecorderFragment extends Fragment {

    public static final String TAG = LoggerUtil.getTag(VideoRecorderFragment.class);
    /**
     * Initial oval ratio for MODE_2D: 0.612 when DeviceTypeParser maps the device type string to
     * 1, otherwise 0.68, computed once when the class loads.
     */
    public static final float INIT_RATIO_IN_2D_MODE = DeviceTypeParser.
            parseDeviceType("smartphone".toUpperCase()) == 1 ? 0.612f : 0.68f;
    public LivenessViewModel videoRecorderViewModel;
    public AnimatableTextView hintTextView;
    public FrameLayout hintLayout;
    public AppCompatButton readyButton;
    public ActivityResultLauncher<String> requestPermissionHandler;
    public CameraOvalView cameraOvalView;
    public RelativeLayout progressBarLayout;
    public ProgressBar progressBar;
    public AppCompatTextView progressBarTextView;
    /**
     * True while a hint banner is showing or queued; it is set here and by BannerAnimatorListener,
     * and it blocks both new banners and voice-prompt counting.
     */
    public boolean isBannerActive = false;
    /**
     * Set when a progress bar fade-out is pending, so a later show request can take over the hide
     * even though the layout is still VISIBLE.
     */
    public boolean progressBarHideRequested;
    public Mode mode;
    /**
     * Last face verdict from the frame observer; only NEED_STEADY makes it GOOD, and it picks the
     * oval tint.
     */
    public Verdict positionStatus = Verdict.BAD;
    /**
     * Counts AWAY and NOT_TOO_CLOSE frames toward the even-closer voice prompt; resetViews puts it
     * back to -1.
     */
    public int moveCloserCount = -1;
    public MotionSensorMonitor motionSensorManager;
    public SoundPlayer audioPlayerHelper;
    public Guideline hintGuideLine;
    /**
     * Latest phase from phaseLiveData, read by the frame observer and handleVoiceAssistance.
     */
    public CaptureStage step;

    public final CameraOvalCallback cameraOvalViewListener = new VideoRecorderCallback(this);

    /**
     * When the counter is 3, the even-closer clip plays unless audio is already playing, and the
     * counter restarts at 0. Otherwise it counts up only outside PRE_CAPTURE_START and
     * CAPTURE_START and while no banner is active. Example: from -1, four counted calls bring it
     * to 3, and the next call of any kind plays the clip and sets it to 0.
     */
    public final void handleVoiceAssistance() {
        if (moveCloserCount == 3) {
            if (audioPlayerHelper.mediaPlayer == null || !audioPlayerHelper.mediaPlayer.isPlaying()) {
                audioPlayerHelper.play(requireActivity(), R.raw.even_closer_audio);
            }
            moveCloserCount = 0;
        } else if (step != CaptureStage.PRE_CAPTURE_START && step != CaptureStage.CAPTURE_START && !isBannerActive) {
            moveCloserCount++;
        }
    }

    public final void initObservers() {
        // Scoped to the activity, so the same LivenessViewModel is reused when this fragment's
        // view is recreated; the factory reads mode, which initObjects has already set.
        videoRecorderViewModel = new ViewModelProvider(requireActivity(), new VideoRecorderViewModelFactory(this)).get(LivenessViewModel.class);

        videoRecorderViewModel.analyzer.errorLiveData.observe(getViewLifecycleOwner(), this::sendErrorToActivity);

        // Elapsed capture time in milliseconds, cast from the LiveData value, becomes the progress
        // value and the seconds text.
        videoRecorderViewModel.analyzer.resultLiveData.observe(getViewLifecycleOwner(), millis -> setProgressBarValue((Long) millis));

        // The ready button's enabled state follows the analyzer's analyzing flag.
        videoRecorderViewModel.analyzer.analyzingLiveData.observe(getViewLifecycleOwner(), enabled -> readyButton.setEnabled(enabled));

        videoRecorderViewModel.analyzer.phaseLiveData.observe(getViewLifecycleOwner(), captureStage -> {
            // Stored first, so the frame observer and handleVoiceAssistance see the new phase even
            // when a case below returns early.
            step = captureStage;
            switch (captureStage) {
                case BEFORE_START:
                case FINISHED:
                    // A hidden ready button means capture was started, so the end is reported to
                    // the activity; otherwise the screen is put back to its ready state.
                    if (readyButton.getVisibility() != View.VISIBLE) {
                        Log.d(TAG, "video recorder ended");
                        ((FaceetBaseActivity) requireActivity()).onVideoRecordFinished();
                    } else {
                        resetViews();
                    }
                    break;
                case PRE_CAPTURE_START:
                    // Reached from the ready button click: the button is hidden and the progress
                    // bar fades in.
                    readyButton.setVisibility(View.INVISIBLE);
                    setProgressBarVisibility(View.VISIBLE);
                    cameraOvalView.lottieAnimationView.setVisibility(View.INVISIBLE);
                    cameraOvalView.lottieAnimationView.cancelAnimation();
                    break;
                case PRE_CAPTURE_END:
                    cameraOvalView.playLottieAnimation();
                    break;
                case CAPTURE_START:
                    cameraOvalView.lottieAnimationView.setVisibility(View.INVISIBLE);
                    cameraOvalView.lottieAnimationView.cancelAnimation();
                    cameraOvalView.startOvalAnimation();
                    // Moves the hint guideline to 30% of the layout for the capture phase.
                    hintGuideLine.setGuidelinePercent(0.3f);
                    if (audioPlayerHelper.mediaPlayer == null || !audioPlayerHelper.mediaPlayer.isPlaying()) {
                        audioPlayerHelper.play(requireActivity(), R.raw.move_closer_audio);
                    }
                    break;
                case CAPTURE_END:
                    // While the lottie animation is still visible, this phase change is ignored
                    // and no finish is reported from here.
                    if (cameraOvalView.lottieAnimationView.getVisibility() == View.VISIBLE) {
                        return;
                    }
                    cameraOvalView.lottieAnimationView.setVisibility(View.INVISIBLE);
                    cameraOvalView.lottieAnimationView.cancelAnimation();
                    Log.d(TAG, "video recorder ended");
                    ((FaceetBaseActivity) requireActivity()).onVideoRecordFinished();
                    break;
            }
        });

        videoRecorderViewModel.analyzer.frameLiveData.observe(getViewLifecycleOwner(), frameStatus -> {
            // Once the position is GOOD, frames are ignored while the lottie animation shows or
            // after CAPTURE_END, which keeps the oval tint and the banner as they are.
            if ((cameraOvalView.lottieAnimationView.getVisibility() == View.VISIBLE || step == CaptureStage.CAPTURE_END) &&
                    positionStatus == Verdict.GOOD) {
                return;
            }
            String message = null;
            // Only these two states feed the voice prompt counter.
            if (frameStatus == FaceState.NOT_TOO_CLOSE || frameStatus == FaceState.AWAY) {
                handleVoiceAssistance();
            }
            int messageId;
            switch (frameStatus) {
                case AWAY:
                    messageId = mode == Mode.MODE_2D ? R.string.move_away_2d : R.string.move_away;
                    message = getString(messageId);
                    positionStatus = Verdict.BAD;
                    break;
                case NOT_TOO_CLOSE:
                    message = getString(R.string.even_closer);
                    positionStatus = Verdict.BAD;
                    break;
                case CLOSE:
                    message = getString(R.string.move_closer);
                    positionStatus = Verdict.BAD;
                    break;
                case NOT_CENTER:
                    message = getString(R.string.center_your_face);
                    positionStatus = Verdict.BAD;
                    break;
                case ASKEW:
                    message = getString(R.string.look_straight);
                    positionStatus = Verdict.BAD;
                    break;
                case NOT_EXIST:
                    message = getString(R.string.frame_your_face);
                    positionStatus = Verdict.BAD;
                    break;
                // The only state that sets GOOD; it leaves the message null because the banner is
                // hidden below instead.
                case NEED_STEADY:
                    positionStatus = Verdict.GOOD;
                    break;
            }
            // UNKNOWN leaves the tint, the banner and positionStatus untouched.
            if (frameStatus == FaceState.UNKNOWN) return;
            // tint the oval by the current position status
            FaceOverlayView faceOverlayView = cameraOvalView.faceOverlayView;
            int badStatusColor = faceOverlayView.getResources().getColor(R.color.faceet_core_bad_status_color);
            int okStatusColor = faceOverlayView.getResources().getColor(R.color.faceet_core_ok_status_color);
            // SRC_IN replaces the drawable's colour with the verdict colour while keeping its
            // shape.
            faceOverlayView.whiteFaceDrawable.setColorFilter(positionStatus == Verdict.GOOD ? okStatusColor : badStatusColor,
                    PorterDuff.Mode.SRC_IN);
            faceOverlayView.invalidate();
            if (frameStatus == FaceState.NEED_STEADY) {
                hideBanner();
            } else {
                showBannerToUser(message);
            }
        });
        videoRecorderViewModel.analyzer.darkLiveData.observe(getViewLifecycleOwner(), isTooDark -> {
            // Too-dark frames push the window to full brightness; a false value changes nothing.
            if (isTooDark) {
                WindowManager.LayoutParams layout = requireActivity().getWindow().getAttributes();
                layout.screenBrightness = 1f;
                requireActivity().getWindow().setAttributes(layout);
            }
        });
        videoRecorderViewModel.analyzer.shiftLiveData.observe(getViewLifecycleOwner(), shift -> {
            // Only positive shifts grow the oval's initial ratio, and they add up: two shifts of
            // 0.02 raise 0.68 to 0.72.
            if (shift > 0) {
                cameraOvalView.setInitRatio(cameraOvalView.getInitRatio() + shift);
            }
        });
    }

    /**
     * Returns the screen to its ready state: banner hidden, verdict BAD, voice counter at -1,
     * progress full at 1000 with text 20, which matches the 20000 ms span in setProgressBarValue,
     * and both oval ratios back to their initial values.
     */
    public final void resetViews() {
        hideBanner();
        positionStatus = Verdict.BAD;
        moveCloserCount = -1;
        hintTextView.setText("");
        readyButton.setVisibility(View.VISIBLE);
        setProgressBarVisibility(View.INVISIBLE);
        progressBar.setProgress(1000);
        progressBarTextView.setText(String.valueOf(20L));
        readyButton.setEnabled(false); //not clickable until the analyzing observer enables it
        cameraOvalView.faceOverlayView.setCurrentRatio(cameraOvalView.faceOverlayView.getInitRatio());
        cameraOvalView.faceOverlayView.setCurrentDiameterRatio(cameraOvalView.faceOverlayView.getInitDiameterRatio());
        cameraOvalView.lottieAnimationView.setVisibility(View.INVISIBLE);
        cameraOvalView.lottieAnimationView.cancelAnimation();
    }

    /**
     * Asks for the camera only when permission is not granted; a refusal is reported through the
     * launcher built in initObjects, which must run first.
     */
    public final void checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(
                requireContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissionHandler.launch(Manifest.permission.CAMERA);
        }
    }

    public final void hideBanner() {
        // Cancelling stops any fade in progress, and the flag is cleared here too so the next
        // showBannerToUser is accepted at once.
        hintLayout.animate().cancel();
        isBannerActive = false;
        hintLayout.setAlpha(0f);
    }

    public final void initObjects() {
        // A denied camera permission is reported to the activity as a CameraPermissionException.
        requestPermissionHandler = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), isPermitted -> {
                    if (!isPermitted) {
                        ((FaceetBaseActivity) requireActivity()).sendError(TAG, new CameraPermissionException());
                    }
                });

        // mode is read once here and used by initViews, the frame observer and the view model
        // factory.
        mode = ((FaceetBaseActivity) requireActivity()).getMode();
    }

    public final void initViews(View view) {
        cameraOvalView = view.findViewById(R.id.camera_oval_view);
        if (mode == Mode.MODE_2D) {
            // 2D mode starts from its own initial oval ratio
            cameraOvalView.setInitRatio(INIT_RATIO_IN_2D_MODE);
        }
        hintTextView = view.findViewById(R.id.hint_text_view);
        hintLayout = view.findViewById(R.id.hint_layout);
        hintGuideLine = view.findViewById(R.id.top_guideline);
        readyButton = view.findViewById(R.id.ready_button);
        cameraOvalView.setCameraOvalListener(cameraOvalViewListener);
        progressBarLayout = view.findViewById(R.id.progress_bar_layout);
        progressBar = view.findViewById(R.id.progress_bar);
        progressBarTextView = view.findViewById(R.id.progress_bar_text_view);
        // Marks the analyzer ready, starts one countdown timer in MODE_2D unless one already
        // exists, and publishes PRE_CAPTURE_START, which the phase observer then handles like any
        // other phase.
        readyButton.setOnClickListener(v -> {
            LivenessAnalyzer analyzer = videoRecorderViewModel.analyzer;
            analyzer.ready.set(true);
            if (analyzer.mode == Mode.MODE_2D && analyzer.timer == null) {
                analyzer.timer = new CaptureCountdownTimer(analyzer).start();
            }
            analyzer.phaseLiveData.setValue(CaptureStage.PRE_CAPTURE_START);
        });
    }

    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ContextHelper.apply(ContextHelper.wrap(getContext()));
        ((FaceetBaseActivity) requireActivity()).changeBackButtonVisibility(View.VISIBLE);
        // The monitor comes from getInstance, while each view creation makes a new SoundPlayer.
        motionSensorManager = MotionSensorMonitor.getInstance(getContext());
        audioPlayerHelper = new SoundPlayer();
        return inflater.inflate(R.layout.fragment_video_recorder, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        cameraOvalView.fadeInPreview();
        motionSensorManager.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases the camera, resets the view model, stops the sensor monitor and frees the media
        // player; setting the player to null makes the later isPlaying checks treat audio as idle.
        cameraOvalView.releaseCamera();
        videoRecorderViewModel.reset();
        motionSensorManager.stop();
        MediaPlayer mediaPlayer = audioPlayerHelper.mediaPlayer;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            audioPlayerHelper.mediaPlayer = null;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // FLAG_SECURE keeps the window content out of screenshots and non-secure displays, and the
        // screen stays on during capture.
        requireActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initObjects();
        checkCameraPermission();
        initViews(view);
        initObservers();
        ((FaceetBaseActivity) requireActivity()).forceLightTheme();
    }

    public final void sendErrorToActivity(BaseException error) {
        // The view model is reset before the activity sees the error.
        videoRecorderViewModel.reset();
        ((FaceetBaseActivity) requireActivity()).sendError(TAG, error);
    }

    public final void setProgressBarValue(long currentVideoDurationMillis) {
        // progress is out of 1000 over a 20000 ms recording
        progressBar.setProgress((int) (currentVideoDurationMillis * 1000L / 20000L));
        // The seconds text uses integer division: 5999 ms gives progress 299 and text 5.
        progressBarTextView.setText(String.valueOf(currentVideoDurationMillis / 1000));
    }

    public final void setProgressBarVisibility(int visibility) {
        int duration = getResources().getInteger(R.integer.visibility_animation_duration);

        // Skips a request that matches the current visibility, except a show while a hide is
        // pending, because the layout stays VISIBLE until the fade-out ends.
        if (progressBarLayout.getVisibility() == visibility && !(visibility == View.VISIBLE && progressBarHideRequested)) {
            return;
        }

        if (visibility == View.VISIBLE) {
            if (progressBarHideRequested) {
                progressBarLayout.animate().setListener(null); // a hide still running must not end by hiding the bar
            }
            progressBarHideRequested = false;
            // Starting from alpha 0 makes the bar fade in from nothing rather than from a partly
            // faded state.
            progressBarLayout.setAlpha(0f);
            progressBarLayout.setVisibility(visibility);

            progressBarLayout.animate()
                    .alpha(1f)
                    .setDuration(duration)
                    .setListener(null);
        } else {
            // The hide only fades alpha for now; ProgressBarVisibilityListener applies the
            // visibility when the fade ends.
            progressBarHideRequested = true;
            progressBarLayout.animate()
                    .alpha(0f)
                    .setDuration(duration)
                    .setListener(new ProgressBarVisibilityListener(this, visibility));
        }
    }

    public final void showBannerToUser(String message) {
        // A banner that is already showing or queued is never replaced, so this message is
        // dropped.
        if (isBannerActive) {
            return;
        }
        isBannerActive = true;

        hintTextView.setText(message);
        // The banner appears at once after 500 ms, then HintFadeAnimatorListener keeps it for 1500
        // ms and fades it over 500 ms, about 2.5 s in all.
        hintLayout.animate()
                .alpha(1f)
                .setDuration(0)
                .setStartDelay(500)
                .setListener(new HintFadeAnimatorListener(this))
                .start();
    }
}
