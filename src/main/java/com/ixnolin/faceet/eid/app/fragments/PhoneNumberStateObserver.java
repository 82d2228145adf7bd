/*
 * Turns each ResultState from the ticket view model's generateTicketResult into screen changes,
 * reading code 1 as success, 3 as failure and any other value as still running. On success it
 * removes itself from generateTicketResult, asks the hosting EIDBaseActivity to navigate, and
 * stops the submit button's progress. On failure it clears the stored phone number, shows a toast
 * for two known error types and returns to the scanner result screen on a national-code mismatch.
 * While running, the submit button shows progress.
 */
package com.ixnolin.faceet.eid.app.fragments;

import android.widget.Toast;

import androidx.lifecycle.Observer;
import androidx.navigation.Navigation;

import com.telvotec.enrollment.NationalCodeMismatchException;
import com.telvotec.enrollment.NetworkErrorException;
import com.telvotec.enrollment.PhoneNumber;
import com.telvotec.enrollment.ResultState;
import com.ixnolin.faceet.eid.R;
import com.ixnolin.faceet.eid.app.activities.EIDBaseActivity;

public final class PhoneNumberStateObserver implements Observer {

    public final PhoneNumberFragment fragment;

    public PhoneNumberStateObserver(PhoneNumberFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(Object value) {
        // The cast assumes the observed LiveData only emits ResultState; any other type throws
        // ClassCastException here.
        ResultState resultState = (ResultState) value;
        int code = resultState.code;
        // 1: succeeded, 3: failed, anything else: still running
        if (code == 1) {
            // Removing itself before navigating means later emissions of generateTicketResult no
            // longer reach this observer, so navigation is not triggered again.
            fragment.ticketViewModel.generateTicketResult.removeObserver(this);
            ((EIDBaseActivity) fragment.requireActivity()).navigateToAction(null);
            fragment.submitButton.setInProgress(false);
        } else if (code == 3) {
            // Every failure resets the stored phone number to an empty PhoneNumber, whatever the
            // error type.
            fragment.phoneViewModel.store.phoneNumber.setValue(new PhoneNumber(""));
            if (resultState.error instanceof NationalCodeMismatchException) {
                Toast.makeText(fragment.requireContext(), R.string.melli_code_is_not_related_to_user,
                        Toast.LENGTH_SHORT).show();
                // Passing false keeps scannerResultFragment on the stack and pops only the entries
                // above it.
                Navigation
                        .findNavController(fragment.requireActivity(), R.id.fragment_container)
                        .popBackStack(R.id.scannerResultFragment, false);
            } else if (resultState.error instanceof NetworkErrorException) {
                Toast.makeText(fragment.requireActivity(), R.string.http_exception_general,
                        Toast.LENGTH_SHORT).show();
            }
            // Failures whose error matches neither type show no toast but still end the progress
            // state.
            fragment.submitButton.setInProgress(false);
        } else {
            fragment.submitButton.setInProgress(true);
        }
    }
}
