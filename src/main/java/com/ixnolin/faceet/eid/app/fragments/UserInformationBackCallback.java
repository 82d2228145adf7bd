/*
 * Handles back presses on the user information screen. A press is swallowed while
 * postalAddressResult holds code 2. If a commissionToken exists, the cancel dialog opens.
 * Otherwise the view model's three result LiveData fields are replaced with empty ones before
 * popping the back stack.
 */
package com.ixnolin.faceet.eid.app.fragments;

import androidx.activity.OnBackPressedCallback;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.Navigation;

import com.ixnolin.faceet.eid.R;
import com.ixnolin.faceet.eid.app.activities.EIDBaseActivity;

public final class UserInformationBackCallback extends OnBackPressedCallback {

    public final UserInformationFragment fragment;

    public UserInformationBackCallback(UserInformationFragment fragment) {
        super(true);
        this.fragment = fragment;
    }

    @Override
    public void handleOnBackPressed() {
        // ignore back while the zip code inquiry is running
        if (fragment.viewModel != null && fragment.viewModel.postalAddressResult.getValue() != null
                && fragment.viewModel.postalAddressResult.getValue().code == 2)
            return;

        // The token check runs only after the inquiry check, so an in-flight inquiry blocks even
        // the cancel dialog.
        EIDBaseActivity activity = (EIDBaseActivity) fragment.requireActivity();
        if (activity.commissionToken != null) {
            CancelProcessFragment dialog = new CancelProcessFragment();
            dialog.show(activity.getSupportFragmentManager(), "cancelFragment");
        } else {

            // A missing view model skips the reset, but the pop below still happens.
            if (fragment.viewModel != null) {
                // Fresh instances mean anything subscribing afterward starts without the last
                // postal, enrollment or foreign-name result; observers still attached to the old
                // instances receive nothing further.
                fragment.viewModel.postalAddressResult = new MutableLiveData<>();
                fragment.viewModel.enrollmentResult = new MutableLiveData<>();
                fragment.viewModel.foreignNameResult = new MutableLiveData<>();
            }
            // Pops only one entry, returning to whatever screen precedes this one.
            Navigation.findNavController(fragment.requireActivity(), R.id.fragment_container)
                    .popBackStack();
        }
    }


}
