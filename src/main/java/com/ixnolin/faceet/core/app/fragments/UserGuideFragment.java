/*
 * Shows the user guide before recording and hands each decision back to the host
 * FaceetBaseActivity. Back presses go to a UserGuideBackPressCallback, and the confirm button
 * calls userGuideConfirmed. Creating the view shows the back button and clears the forced light
 * theme that VideoRecorderFragment sets.
 */
package com.ixnolin.faceet.core.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.lorrilin.liveness.ContextHelper;
import com.ixnolin.faceet.core.R;
import com.ixnolin.faceet.core.app.activities.FaceetBaseActivity;
import com.ixnolin.faceet.core.app.custom_views.RoundedButton;
import com.ixnolin.faceet.core.business.models.Mode;

public final class UserGuideFragment extends Fragment {

    public RoundedButton confirmButton;
    public AppCompatTextView soundTip;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing the fragment as lifecycle owner ties the callback to its lifecycle, so the
        // callback stops handling back presses once the fragment is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new UserGuideBackPressCallback(this));
    }

    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                      @Nullable Bundle savedInstanceState) {
        ContextHelper.apply(ContextHelper.wrap(getContext()));
        ((FaceetBaseActivity) requireActivity()).changeBackButtonVisibility(View.VISIBLE);
        return inflater.inflate(R.layout.fragment_user_guide, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        confirmButton = view.findViewById(R.id.guide_confirm_button);
        soundTip = view.findViewById(R.id.sound_tip);
        // The sound tip is hidden only in MODE_2D; every other mode shows it.
        if (((FaceetBaseActivity) requireActivity()).getMode() == Mode.MODE_2D) {
            soundTip.setVisibility(View.GONE);
        } else {
            soundTip.setVisibility(View.VISIBLE);
        }
        confirmButton.setOnClickListener(v -> ((FaceetBaseActivity) requireActivity()).userGuideConfirmed());
        ((FaceetBaseActivity) requireActivity()).clearForceLightTheme();
    }
}
