/*
 * Shows a signature drawing pad and a submit button that tells the hosting activity to move to its
 * next step. The drawer reports to a SignatureFragmentCallback built with this fragment, and a
 * SignatureBackCallback registered in onCreate handles back presses while the fragment is started.
 */
package com.ixnolin.faceet.eid.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ixnolin.faceet.eid.R;
import com.ixnolin.faceet.eid.app.activities.EIDBaseActivity;
import com.ixnolin.faceet.eid.app.custom_views.ProgressButtonView;
import com.ixnolin.faceet.eid.app.custom_views.DrawerView;

public final class SignatureFragment extends Fragment {
    public ProgressButtonView submitButton;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_signature, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    public void bindViews(@NonNull View view) {
        submitButton = view.findViewById(R.id.submit_button);
        submitButton.setOnClickListener(this::onSubmitClick);
        DrawerView signatureDrawer = view.findViewById(R.id.signature_drawer_view);
        // The drawer listener is set after submitButton is bound and receives this fragment.
        signatureDrawer.setListener(new SignatureFragmentCallback(this));
    }

    /**
     * Submit passes null to navigateToAction; nothing from the drawing is handed over here.
     */
    public void onSubmitClick(View view) {
        ((EIDBaseActivity) requireActivity()).navigateToAction(null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Using this fragment as owner removes the callback when the fragment is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new SignatureBackCallback(this));
    }
}
