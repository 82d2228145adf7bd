/*
 * Watches the scanner repository's scanState and ignores null values. Code 1 counts as success, 3
 * as failure and anything else as running. On success it stops observing and moves to the card
 * information screen. On failure it shows a toast chosen by error type, then ends progress and
 * makes both card views clickable again. While running it shows progress and makes both cards
 * unclickable, so the images cannot be changed mid-scan.
 */
package com.ixnolin.faceet.eid.app.fragments;

import android.widget.Toast;

import androidx.lifecycle.Observer;
import androidx.navigation.Navigation;

import com.telvotec.enrollment.CardNotDetectedException;
import com.telvotec.enrollment.CardSideMismatchException;
import com.telvotec.enrollment.CertificatePinningException;
import com.telvotec.enrollment.NetworkErrorException;
import com.telvotec.enrollment.ResultState;
import com.ixnolin.faceet.eid.R;

public final class ScannerResultStateObserver implements Observer {

    public final ScannerResultFragment fragment;

    public ScannerResultStateObserver(ScannerResultFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(Object value) {
        ResultState resultState = (ResultState) value;
        // A null value does nothing, so progress and clickability stay in their current state.
        if (resultState != null) {
            int code = resultState.code;
            // 1: succeeded, 3: failed, anything else: still running
            if (code == 1) {
                // Unregistering before navigating means later scanState values no longer reach
                // this observer after it leaves the screen.
                fragment.scannerViewModel.repository.scanState.removeObserver(this);
                Navigation.findNavController(fragment.requireActivity(), R.id.fragment_container)
                        .navigate(R.id.action_scannerResultFragment_to_melliCardInformationFragment);
            } else if (code == 3) {
                // The checks run in order and at most one toast shows; an error of any other type
                // shows nothing but still resets the controls below.
                if (resultState.error instanceof CardSideMismatchException) {
                    Toast.makeText(fragment.requireContext(), R.string.id_card_rear_and_front_images_not_match_exception,
                            Toast.LENGTH_SHORT).show();
                } else if (resultState.error instanceof CardNotDetectedException) {
                    Toast.makeText(fragment.requireContext(), R.string.id_card_detection_exception,
                            Toast.LENGTH_SHORT).show();
                } else if (resultState.error instanceof CertificatePinningException) {
                    Toast.makeText(fragment.requireContext(), R.string.ssl_exception,
                            Toast.LENGTH_SHORT).show();
                } else if (resultState.error instanceof NetworkErrorException) {
                    Toast.makeText(fragment.requireContext(), R.string.http_exception_general,
                            Toast.LENGTH_SHORT).show();
                }
                // The three resets run for every failure, so the user can pick images again and
                // resubmit.
                fragment.submitButton.setInProgress(false);
                fragment.frontCard.setClickable(true);
                fragment.rearCard.setClickable(true);
            } else {
                // Each running update reapplies this locked state, and it lasts until a failure
                // code unlocks it or success navigates away.
                fragment.submitButton.setInProgress(true);
                fragment.frontCard.setClickable(false);
                fragment.rearCard.setClickable(false);
            }
        }
    }
}
