/*
 * Collects and submits the user's phone number in an enrollment flow. On first creation it
 * prefills the field from the pending request when that number is valid; otherwise it requests
 * phone-state permissions and reads numbers from the active SIM subscriptions, offering a chooser
 * when more than one is found. Submitting validates the normalized input, stores it in the
 * activity-scoped PhoneNumberViewModel, and asks TicketViewModel for a ticket only when the number
 * changed; an unchanged number moves straight on. Ticket generation state drives the submit
 * button's progress and, once in progress, observation passes to a PhoneNumberStateObserver.
 */
package com.ixnolin.faceet.eid.app.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.telvotec.enrollment.CertificateInfo;
import com.telvotec.enrollment.DigitsNormalizer;
import com.telvotec.enrollment.PhoneNumber;
import com.telvotec.enrollment.PhoneNumberValidator;
import com.telvotec.enrollment.PhoneNumberViewModel;
import com.telvotec.enrollment.RegisterRepository;
import com.telvotec.enrollment.ResultState;
import com.telvotec.enrollment.TicketViewModel;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.ixnolin.faceet.eid.R;
import com.ixnolin.faceet.eid.app.activities.EIDBaseActivity;
import com.ixnolin.faceet.eid.app.custom_views.InputTextView;
import com.ixnolin.faceet.eid.app.custom_views.ProgressButtonView;
import com.ixnolin.faceet.eid.business.models.DeviceType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class PhoneNumberFragment extends Fragment {
    public ProgressButtonView submitButton;
    public InputTextView phoneInput;
    public AppCompatTextView titleText;

    /**
     * Both view models come from the activity's ViewModelProvider, so the stored number and the
     * ticket request are shared with any fragment of the same activity that asks for them.
     */
    public PhoneNumberViewModel phoneViewModel;
    public TicketViewModel ticketViewModel;

    /**
     * Registered inside observeViewModels during onViewCreated; its callback prefills only when
     * every requested permission was granted.
     */
    public ActivityResultLauncher<String[]> permissionLauncher;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_phone_number, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both must run before the prefill logic, which writes to phoneInput and may use
        // permissionLauncher.
        bindViews(view);
        observeViewModels();
        // The prefill is skipped when the fragment is recreated from saved state.
        if (savedInstanceState == null) {
            CertificateInfo pendingRequest = RegisterRepository.instance.pendingRequest;
            // A pending request must exist at this point; a null one throws NullPointerException.
            Objects.requireNonNull(pendingRequest);
            String phone = pendingRequest.phone;
            // The stored phone is normalized before validation, so an absent or invalid stored
            // number falls through to reading the SIM numbers.
            if (phone != null && PhoneNumberValidator.isValid(PhoneNumberValidator.normalize(phone))) {
                phoneInput.setText(PhoneNumberValidator.normalize(phone));
            } else {
                // The upper-cased name resolves to the SMARTPHONE constant, so the SIM lookup
                // below is reached.
                DeviceType deviceType = DeviceType.valueOf("smartphone".toUpperCase());
                if (deviceType == DeviceType.SMARTPHONE) {
                    // From API 30 (R) on, the code requires both READ_PHONE_STATE and
                    // READ_PHONE_NUMBERS; below that, only READ_PHONE_STATE.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                                || ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED) {
                            // If either permission is missing, both are requested, and the prefill
                            // then happens in the launcher callback rather than here.
                            permissionLauncher.launch(new String[]{
                                    Manifest.permission.READ_PHONE_STATE,
                                    Manifest.permission.READ_PHONE_NUMBERS
                            });
                        } else {
                            prefillPhoneNumber();
                        }
                    } else {
                        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                            permissionLauncher.launch(new String[]{Manifest.permission.READ_PHONE_STATE});
                        } else {
                            prefillPhoneNumber();
                        }
                    }
                }
            }
        }
        // Runs on every view creation, including recreation: with a commission token the number is
        // locked and the title asks the user to check it.
        if (((EIDBaseActivity) requireActivity()).commissionToken != null) {
            phoneInput.setEnabled(false);
            titleText.setText(getString(R.string.check_phone_number));
        }
    }


    public void observeViewModels() {
        phoneViewModel = new ViewModelProvider(requireActivity()).get(PhoneNumberViewModel.class);
        ticketViewModel = new ViewModelProvider(requireActivity()).get(TicketViewModel.class);
        // Both observers are bound to the view lifecycle, so they are dropped when the view is
        // destroyed.
        ticketViewModel.generateTicketResult.observe(getViewLifecycleOwner(), this::onSendStateChanged);
        ticketViewModel.countdownSeconds.observe(getViewLifecycleOwner(), this::resetPhoneNumber);
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                permissions -> {
                    // A single denied permission ends the callback without a prefill.
                    for (Map.Entry<String, Boolean> entry : permissions.entrySet()) {
                        if (!entry.getValue()) {
                            return;
                        }
                    }
                    prefillPhoneNumber();
                }
        );
    }

    public void bindViews(@NonNull View view) {
        phoneInput = view.findViewById(R.id.phone_input);
        submitButton = view.findViewById(R.id.submit_phone_button);
        titleText = view.findViewById(R.id.phone_title);
        phoneInput.editText.addTextChangedListener(new PhoneNumberTextWatcher(this));
        submitButton.setOnClickListener(this::onSubmitClick);

    }

    public void onSubmitClick(View view) {
        // Digits are normalized first and the phone format second, so the validity check and the
        // comparison use the same form that gets stored.
        String normalizedNumber = PhoneNumberValidator.normalize(DigitsNormalizer.normalize(phoneInput.getText()));

        if (!PhoneNumberValidator.isValid(normalizedNumber)) {
            Toast.makeText(requireContext(), getResources().getString(R.string.invalid_phone_error), Toast.LENGTH_SHORT).show();
            return;
        }

        // A missing stored number counts as empty, so the first valid submit always requests a
        // ticket.
        PhoneNumber current = phoneViewModel.store.phoneNumber.getValue();
        String currentPhone = current == null ? "" : current.number;

        // Example: if the stored number equals the normalized input, no ticket is requested and
        // the activity moves to its next step; any difference replaces the stored number and
        // requests a new ticket.
        boolean shouldResend = !currentPhone.equals(normalizedNumber);

        if (shouldResend) {
            phoneViewModel.store.phoneNumber.setValue(new PhoneNumber(normalizedNumber));
            ticketViewModel.generateTicket();
        } else {
            ((EIDBaseActivity) requireActivity()).navigateToAction(null);
        }
    }


    /**
     * Any state other than in progress clears the button's progress. Once in progress, this
     * observer is swapped for a PhoneNumberStateObserver, so later states of that request go there
     * and no longer reach this method.
     */
    public void onSendStateChanged(ResultState resultState) {
        // 2: request in progress
        if (resultState.code == 2) {
            submitButton.setInProgress(true);
            ticketViewModel.generateTicketResult.removeObservers(getViewLifecycleOwner());
            ticketViewModel.generateTicketResult.observe(getViewLifecycleOwner(), new PhoneNumberStateObserver(this));
            return;
        }
        submitButton.setInProgress(false);
    }

    @RequiresPermission(allOf = {
            Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.READ_PHONE_STATE
    })
    public void prefillPhoneNumber() {
        ArrayList<String> sims = new ArrayList<>(2);
        // A null subscription list leaves the field untouched.
        List<SubscriptionInfo> subscriptionInfoList = SubscriptionManager.from(getContext()).getActiveSubscriptionInfoList();
        if (subscriptionInfoList == null) {
            return;
        }
        for (SubscriptionInfo subscriptionInfo : subscriptionInfoList) {
            String phoneNumber = subscriptionInfo.getNumber();
            // Subscriptions without a readable number are skipped.
            if (phoneNumber != null && !phoneNumber.isEmpty()) {
                sims.add(phoneNumber);
            }
        }
        // With no numbers nothing happens, with one number the field is filled directly, and with
        // two or more a chooser is shown.
        if (sims.size() == 0) {
            return;
        } else if (sims.size() == 1) {
            phoneInput.setText(sims.get(0));
        } else {
            showPhoneNumberChooser(sims);
        }

    }

    /**
     * When the countdown reaches zero the stored number is set to empty, so resubmitting the same
     * number counts as a change and requests a new ticket.
     */
    public void resetPhoneNumber(Integer seconds) {
        if (seconds == 0) {
            phoneViewModel.store.phoneNumber.setValue(new PhoneNumber(""));
        }
    }

    /**
     * No item is preselected (-1); picking one closes the dialog and copies that number into the
     * field.
     */
    public void showPhoneNumberChooser(ArrayList<String> phoneNumbers) {
        new MaterialAlertDialogBuilder(requireContext(), R.style.Theme_Faceet_EID_AlertDialog)
                .setTitle(R.string.phone_number)
                .setSingleChoiceItems(phoneNumbers.toArray(new CharSequence[0]), -1,
                        (dialog, which) -> {
                            dialog.dismiss();
                            phoneInput.setText(phoneNumbers.get(which));
                        })
                .show();
    }
}
