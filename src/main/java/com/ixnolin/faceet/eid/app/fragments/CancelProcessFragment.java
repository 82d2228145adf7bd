/*
 * Shows a confirm-cancel dialog inflated from dialog_cancel and styled with CustomAlertDialog.
 */
package com.ixnolin.faceet.eid.app.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import com.ixnolin.faceet.eid.R;
import com.ixnolin.faceet.eid.app.activities.EIDBaseActivity;

public final class CancelProcessFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.CustomAlertDialog);
        View dialogView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_cancel, null);
        builder.setView(dialogView);

        AppCompatButton continueButton = dialogView.findViewById(R.id.continue_button);
        AppCompatButton cancelButton = dialogView.findViewById(R.id.cancel_button);

        // Continue only cancels this dialog, leaving the user on the screen beneath it.
        continueButton.setOnClickListener(v -> getDialog().cancel());
        // Cancel hands control to the host activity's onCancel; the cast needs the host to be an
        // EIDBaseActivity, or it throws ClassCastException.
        cancelButton.setOnClickListener(v -> ((EIDBaseActivity) requireActivity()).onCancel());

        return builder.create();
    }
}
