/*
 * Turns the local failure errors passed in the arguments into at most two specific tips, or falls
 * back to general advice. onCreate reads the queue, and onViewCreated finds the views and calls
 * showErrors, which picks general or smart tips. showSmartTips polls a copy of the queue in
 * priority order and maps each error to a title and hint. A second-place SOUND tip is hidden when
 * media volume is already at least half, and retry asks the host activity to start over.
 */
package com.ixnolin.faceet.core.app.fragments;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.liveness.SecureWindowHelper;
import com.ixnolin.faceet.core.R;
import com.ixnolin.faceet.core.app.activities.FaceetBaseActivity;
import com.ixnolin.faceet.core.app.custom_views.RoundedButton;
import com.ixnolin.faceet.core.app.custom_views.WarningView;
import com.ixnolin.faceet.core.business.models.LocalFailureError;

import java.util.PriorityQueue;

public final class FailureResultFragment extends Fragment {

    public static final String ARG_ERRORS = "ARG_ERRORS";

    /**
     * May be null if the arguments carry none; showErrors treats that like an empty queue.
     */
    public PriorityQueue<LocalFailureError> errors;
    public RoundedButton retryButton;
    public WarningView firstTip;
    public WarningView secondTip;
    public View generalErrorLayout;
    public View smartErrorLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        errors = (PriorityQueue<LocalFailureError>) requireArguments().getSerializable(ARG_ERRORS);
        // Tied to this fragment's lifecycle, so the callback stops applying once the fragment is
        // destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new FailureBackPressCallback(this));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Unlike the analysis and success screens, this one shows the back button.
        SecureWindowHelper.apply(SecureWindowHelper.getFlags(getContext()));
        ((FaceetBaseActivity) requireActivity()).changeBackButtonVisibility(View.VISIBLE);
        return inflater.inflate(R.layout.fragment_failure, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        showErrors();
        ((FaceetBaseActivity) requireActivity()).clearForceLightTheme();
    }

    public final void initViews(View view) {
        retryButton = view.findViewById(R.id.retry_button);
        generalErrorLayout = view.findViewById(R.id.general_errors);
        smartErrorLayout = view.findViewById(R.id.smart_errors);
        firstTip = view.findViewById(R.id.first_warning);
        secondTip = view.findViewById(R.id.second_warning);
        retryButton.setOnClickListener(v -> ((FaceetBaseActivity) requireActivity()).retry());
        // Hosts whose class name contains AuthenticationActivity get authentication wording
        // instead of the layout's text.
        if (requireActivity().getLocalClassName().contains("AuthenticationActivity")) {
            AppCompatTextView failureText = view.findViewById(R.id.failure_text);
            failureText.setText(R.string.authentication_not_confirmed);
        }
    }

    public final void showErrors() {
        // A queue holding only SOUND counts as no specific cause: {SOUND} shows general tips,
        // while {SOUND, LENS} shows smart ones.
        if (errors == null || errors.isEmpty() || (errors.size() == 1 && errors.contains(LocalFailureError.SOUND)))
            showGeneralTips();
        else
            showSmartTips();
    }

    public final void showGeneralTips() {
        smartErrorLayout.setVisibility(View.GONE);
        generalErrorLayout.setVisibility(View.VISIBLE);
    }

    public final void showSmartTips() {
        smartErrorLayout.setVisibility(View.VISIBLE);
        generalErrorLayout.setVisibility(View.GONE);
        PriorityQueue<LocalFailureError> tips = new PriorityQueue<>(errors); // the arguments keep every error for a recreated view
        // poll takes the head in the queue's order, which is enum declaration order unless the
        // queue has its own comparator; the copy keeps that comparator.
        LocalFailureError firstTipError = tips.poll();
        LocalFailureError secondTipError = tips.poll();
        // showErrors only calls this with a non-empty queue, but a direct call with none still
        // falls back to general tips.
        if (firstTipError != null) {
            firstTip.setVisibility(View.VISIBLE);
            String[] strings = getErrorStrings(firstTipError);
            firstTip.setTitle(strings[0]);
            firstTip.setHint(strings[1]);
        } else {
            showGeneralTips();
        }
        if (secondTipError != null) {
            // A SOUND tip in second place is hidden when volume already suffices; in first place
            // it is always shown.
            if (secondTipError == LocalFailureError.SOUND && soundIsOk()) {
                secondTip.setVisibility(View.GONE);
            } else {
                secondTip.setVisibility(View.VISIBLE);
                String[] strings = getErrorStrings(secondTipError);
                secondTip.setTitle(strings[0]);
                secondTip.setHint(strings[1]);
            }
        } else {
            secondTip.setVisibility(View.GONE);
        }
    }

    public final boolean soundIsOk() {
        Context context = requireActivity();
        AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // Both values are held as floats so the division keeps fractions: 7 of 15 gives 0.47 and
        // fails, while 8 of 15 gives 0.53 and passes.
        float value = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxValue = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Volume counts as sufficient from half of the maximum upwards
        return value / maxValue >= 0.5;
    }

    public final String[] getErrorStrings(LocalFailureError error) {
        // A constant not matched below leaves both ids at 0, and getString(0) then throws
        // Resources.NotFoundException, so every error that reaches here needs a case.
        int titleId = 0;
        int hintId = 0;
        switch (error) {
            case OUT_OF_FRAME_2D:
                titleId = R.string.out_of_frame_2D_title;
                hintId = R.string.out_of_frame_2D_description;
                break;
            case OUT_OF_FRAME_3D:
                titleId = R.string.move_close_slowly_title;
                hintId = R.string.move_close_slowly_description;
                break;
            case MOVE_CLOSE:
                titleId = R.string.move_close_title;
                hintId = R.string.move_close_description;
                break;
            case SENSOR:
                titleId = R.string.move_camera_to_face_title;
                hintId = R.string.move_camera_to_face_description;
                break;
            case SOUND:
                titleId = R.string.check_volume_title;
                hintId = R.string.check_volume_description;
                break;
            case LENS:
                titleId = R.string.clear_camera_title;
                hintId = R.string.clear_camera_description;
                break;
        }
        // Index 0 is the title and index 1 the hint, as both callers read them.
        return new String[]{getString(titleId), getString(hintId)};
    }
}
