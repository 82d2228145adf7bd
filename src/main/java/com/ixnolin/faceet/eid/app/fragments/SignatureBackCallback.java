/*
 * Handles back presses on the signature screen. With a commissionToken present it opens the cancel
 * dialog; without one it pops a single entry off the fragment_container back stack.
 */
package com.ixnolin.faceet.eid.app.fragments;

import androidx.activity.OnBackPressedCallback;
import androidx.navigation.Navigation;

import com.ixnolin.faceet.eid.R;
import com.ixnolin.faceet.eid.app.activities.EIDBaseActivity;

public final class SignatureBackCallback extends OnBackPressedCallback {


    public final SignatureFragment fragment;

    public SignatureBackCallback(SignatureFragment fragment) {
        // Enabled from construction, so once registered it takes every back press from the default
        // handling.
        super(true);
        this.fragment = fragment;
    }

    @Override
    public void handleOnBackPressed() {
        EIDBaseActivity activity = (EIDBaseActivity) fragment.requireActivity();
        if (activity.commissionToken != null) {
            CancelProcessFragment dialog = new CancelProcessFragment();
            // Repeated presses with a token open another dialog each time under the
            // "cancelFragment" tag.
            dialog.show(activity.getSupportFragmentManager(), "cancelFragment");
        } else
            Navigation.findNavController(fragment.requireActivity(), R.id.fragment_container)
                    .popBackStack();
    }
}
