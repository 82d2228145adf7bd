/*
 * Shows confirmation text and, on confirm, returns a positive result to the host activity with the
 * token from the arguments. A missing or empty token is reported as an InternalException when the
 * view is created.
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

import com.liveness.SecureWindowHelper;
import com.ixnolin.faceet.core.R;
import com.ixnolin.faceet.core.app.activities.FaceetBaseActivity;
import com.ixnolin.faceet.core.app.custom_views.RoundedButton;
import com.ixnolin.faceet.core.business.exceptions.InternalException;
import com.ixnolin.faceet.core.utils.LoggerUtil;

public final class SuccessResultFragment extends Fragment {

    public static final String TAG = LoggerUtil.getTag(SuccessResultFragment.class);
    public static final String ARG_TOKEN = "ARG_TOKEN";

    public String token;
    public RoundedButton confirmButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the key is absent; checked in onViewCreated.
        token = requireArguments().getString(ARG_TOKEN);
        // Registered with this fragment as owner, so it is dropped when the fragment is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new SwallowBackPressCallback());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The back button is hidden here, as on the analysis screen.
        SecureWindowHelper.apply(SecureWindowHelper.getFlags(getContext()));
        ((FaceetBaseActivity) requireActivity()).changeBackButtonVisibility(View.INVISIBLE);
        return inflater.inflate(R.layout.fragment_success, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        // Setup continues after the error is sent, so the confirm button is wired either way.
        if (token == null || token.isEmpty())
            ((FaceetBaseActivity) requireActivity()).sendError(TAG, new InternalException());
        // The result flag is fixed to true here; only the token varies.
        confirmButton.setOnClickListener(v -> ((FaceetBaseActivity) requireActivity()).sendResult(true, token));
        ((FaceetBaseActivity) requireActivity()).clearForceLightTheme();
    }

    public final void initViews(View view) {
        confirmButton = view.findViewById(R.id.confirm_button);
        // Hosts whose class name contains AuthenticationActivity get authentication wording
        // instead.
        if (requireActivity().getLocalClassName().contains("AuthenticationActivity")) {
            AppCompatTextView successText = view.findViewById(R.id.success_text);
            successText.setText(R.string.authentication_confirmed);
        }
    }
}
