/*
 * Handles entry and verification of a six-digit one-time code sent to the stored phone number. It
 * shows the masked number, counts down until a resend is allowed, and uses the SMS User Consent
 * API. A consent request starts on first creation and after each successful resend. A receiver,
 * registered only between onResume and onPause, launches the consent intent, and the returned
 * message is searched for six digits to fill the input. A six-character input hides the keyboard
 * and submits on its own. Send and verify states from the activity-scoped TicketViewModel drive
 * the button's progress; once a request is in progress, they hand over to result handlers that
 * navigate, show error toasts or pop back.
 */
package com.ixnolin.faceet.eid.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.telvotec.enrollment.DigitsNormalizer;
import com.telvotec.enrollment.InvalidTicketException;
import com.telvotec.enrollment.NationalCodeMismatchException;
import com.telvotec.enrollment.NationalCodePhoneMismatchException;
import com.telvotec.enrollment.NetworkErrorException;
import com.telvotec.enrollment.PhoneNumber;
import com.telvotec.enrollment.PhoneNumberViewModel;
import com.telvotec.enrollment.ResultState;
import com.telvotec.enrollment.TicketViewModel;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.ixnolin.faceet.eid.R;
import com.ixnolin.faceet.eid.app.activities.EIDBaseActivity;
import com.ixnolin.faceet.eid.app.broadcasts.SmsReceiver;
import com.ixnolin.faceet.eid.app.custom_views.InputTextView;
import com.ixnolin.faceet.eid.app.custom_views.ProgressButtonView;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TicketFragment extends Fragment implements ActivityResultCallback<ActivityResult> {
    public ProgressButtonView submitButton;
    public AppCompatTextView titleText;
    public InputTextView ticketInput;
    public AppCompatTextView timerText;
    public AppCompatTextView resendText;
    public AppCompatTextView changePhoneText;
    /**
     * Created on each view creation and registered only while resumed; its listener forwards the
     * consent intent to smsConsentLauncher.
     */
    public SmsReceiver smsReceiver;
    public IntentFilter smsIntentFilter;

    public PhoneNumberViewModel phoneViewModel;
    public TicketViewModel ticketViewModel;

    /**
     * Registered in onCreate, before the fragment starts, as registerForActivityResult requires;
     * results arrive in onActivityResult.
     */
    public ActivityResultLauncher<Intent> smsConsentLauncher;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ticket, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // bindViews must come first because it fetches the view models that observeViewModel uses;
        // in the reverse order ticketViewModel would still be null.
        bindViews(view);
        observeViewModel();

        // The consent request starts only on first creation; later requests are started by
        // successful resends in onSendResult.
        if (savedInstanceState == null) {
            SmsRetriever.getClient(requireActivity()).startSmsUserConsent(null);
        }
        // Built here so the receiver exists before onResume registers it.
        createSmsReceiver();
    }

    public void updateSubmitState() {
        // The length check uses the raw text. Example: five characters leave submit disabled; a
        // sixth enables it, hides the keyboard and clicks submit, so verification needs no tap.
        submitButton.setEnabled(ticketInput.getText().length() == 6);
        if (ticketInput.getText().length() == 6) {
            InputMethodManager inputMethodManager = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(submitButton.getWindowToken(), 0);
            submitButton.performClick();
        }
    }

    public void createSmsReceiver() {
        smsIntentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        smsReceiver = new SmsReceiver();
        smsReceiver.listener = intent -> {
            smsConsentLauncher.launch(intent);
        };
    }

    public void observeViewModel() {
        ticketViewModel.countdownSeconds.observe(getViewLifecycleOwner(), this::updateTimer);
        ticketViewModel.generateTicketResult.observe(getViewLifecycleOwner(), this::onSendStateChanged);
        ticketViewModel.ticketState.observe(getViewLifecycleOwner(), this::onVerifyStateChanged);
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        // Only an accepted consent that returns data is read; a refused or cancelled one is
        // ignored.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            // Get SMS message content
            Intent intent = result.getData();
            String message = intent.getStringExtra(
                    SmsRetriever.EXTRA_SMS_MESSAGE);
            if (message == null) {
                return;
            }

            // The first six consecutive digits in the message are used. For example, "code 123456
            // sent" fills 123456, and in a longer run of digits only the first six are taken.
            Pattern otpPattern = Pattern.compile("\\d{6}+");
            Matcher matcher = otpPattern.matcher(message);
            if (matcher.find()) {
                String otpLoginCode = matcher.group();
                ticketInput.setText(otpLoginCode);
            }
        }
    }

    public void bindViews(@NonNull View view) {
        titleText = view.findViewById(R.id.authentication_title);
        timerText = view.findViewById(R.id.timer_text);
        resendText = view.findViewById(R.id.resend_text);
        changePhoneText = view.findViewById(R.id.change_phone_number);
        submitButton = view.findViewById(R.id.submit_button);
        ticketInput = view.findViewById(R.id.ticket_input);

        phoneViewModel = new ViewModelProvider(requireActivity()).get(PhoneNumberViewModel.class);
        ticketViewModel = new ViewModelProvider(requireActivity()).get(TicketViewModel.class);

        submitButton.setOnClickListener(this::onSubmitClick);
        resendText.setOnClickListener(v -> {
            ticketViewModel.generateTicket();
        });
        // With a commission token, the option to go back and change the number is hidden.
        if (((EIDBaseActivity)requireActivity()).commissionToken != null) {
            changePhoneText.setVisibility(View.GONE);
        }
        // Popping the back stack returns to the previous destination.
        changePhoneText.setOnClickListener(v -> Navigation.findNavController(requireActivity(), R.id.fragment_container).popBackStack());
        PhoneNumber phoneNumber = phoneViewModel.store.phoneNumber.getValue();
        // A stored number is required (null throws NullPointerException), and it needs at least
        // seven characters for the substrings. The mask keeps the first four characters and
        // everything from index 7 on, so "09121234567" becomes "0912***" followed by a mark and
        // "4567".
        String number = Objects.requireNonNull(phoneNumber).number;
        // Mask the middle digits; the left-to-right marks keep the number's order in RTL text
        String formattedNumber = number.substring(0, 4)
                + "***\u200E"
                + number.substring(7);
        // The layout's title must contain the %NUMBER% placeholder; a leading mark makes the
        // masked number start in left-to-right order.
        String title = titleText.getText().toString().replace("%NUMBER%", "\u200E" + formattedNumber);
        titleText.setText(title);
        ticketInput.editText.addTextChangedListener(new TicketTextWatcher(this));
    }

    public void onVerifyStateChanged(ResultState resultState) {
        // 2: request in progress
        if (resultState.code == 2) {
            submitButton.setInProgress(true);
            // After the hand-over, every later state of this verification, including the final
            // one, goes only to onVerifyResult.
            ticketViewModel.ticketState.removeObservers(getViewLifecycleOwner());
            ticketViewModel.ticketState.observe(getViewLifecycleOwner(), this::onVerifyResult);
            return;
        }
        submitButton.setInProgress(false);
    }

    public void onSendStateChanged(ResultState resultState) {
        // Same hand-over for sending: after the first in-progress state, onSendResult handles the
        // rest.
        if (resultState.code == 2) {
            submitButton.setInProgress(true);
            ticketViewModel.generateTicketResult.removeObservers(getViewLifecycleOwner());
            ticketViewModel.generateTicketResult.observe(getViewLifecycleOwner(), this::onSendResult);
            return;
        }
        submitButton.setInProgress(false);
    }

    public void onVerifyResult(ResultState resultState) {
        // 1: success, 3: error, otherwise still in progress
        if (resultState.code == 1) {
            // A verified code moves on to the signature screen.
            NavController controller = Navigation.findNavController(requireActivity(), R.id.fragment_container);
            controller.navigate(R.id.action_ticketFragment_to_signatureFragment);
            return;
        }
        if (resultState.code == 3) {
            // Errors of any other type show no toast, but they still clear the progress.
            if (resultState.error instanceof InvalidTicketException) {
                Toast.makeText(requireContext(), R.string.invalid_ticket_exception, Toast.LENGTH_SHORT).show();
            } else if (resultState.error instanceof NationalCodePhoneMismatchException) {
                Toast.makeText(requireContext(), R.string.shahkar_match_exception, Toast.LENGTH_SHORT).show();
            } else if (resultState.error instanceof NetworkErrorException) {
                Toast.makeText(requireContext(), R.string.http_exception_general, Toast.LENGTH_SHORT).show();
            }
            submitButton.setInProgress(false);
        } else {
            submitButton.setInProgress(true);
        }
    }

    public void onSubmitClick(View view) {
        // The same normalization is used for the check and for the value sent, so the validated
        // text is the text that gets verified.
        if (!TextUtils.isDigitsOnly(DigitsNormalizer.normalize(ticketInput.getText()))) {
            Toast.makeText(requireContext(), R.string.invalid_ticket_format, Toast.LENGTH_SHORT).show();
            return;
        }

        ticketViewModel.validateTicket(DigitsNormalizer.normalize(ticketInput.getText()));
    }

    public void updateTimer(Integer seconds) {
        // Example: 125 seconds shows "2:05"; at 0 it shows "0:00" and swaps the timer for the
        // resend link.
        timerText.setText(String.format("%01d:%02d", seconds / 60, seconds % 60));

        if (seconds == 0) {
            timerText.setVisibility(View.INVISIBLE);
            resendText.setVisibility(View.VISIBLE);
        } else {
            timerText.setVisibility(View.VISIBLE);
            resendText.setVisibility(View.INVISIBLE);
        }
    }

    public void onSendResult(ResultState resultState) {
        if (resultState.code == 1) {
            // A successful resend restarts the consent request so the new SMS can be captured.
            SmsRetriever.getClient(requireActivity()).startSmsUserConsent(null);
            submitButton.setInProgress(false);
        } else if (resultState.code == 3) {
            if (resultState.error instanceof NationalCodeMismatchException) {
                Toast.makeText(requireContext(), R.string.melli_code_is_not_related_to_user, Toast.LENGTH_SHORT).show();
                // Passing false keeps the scanner result screen on the stack and returns to it, so
                // the card can be captured again.
                Navigation.findNavController(requireActivity(), R.id.fragment_container).popBackStack(R.id.scannerResultFragment, false);
            } else if (resultState.error instanceof NetworkErrorException) {
                Toast.makeText(requireContext(), R.string.http_exception_general, Toast.LENGTH_SHORT).show();
            }
            submitButton.setInProgress(false);
        } else {
            submitButton.setInProgress(true);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here so the launcher exists before the fragment is started and before the
        // receiver can fire.
        smsConsentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this);
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new TicketBackCallback(this));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so SMS broadcasts are not handled while the
        // fragment is paused.
        requireActivity().unregisterReceiver(smsReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // From API 33 the export flag is passed explicitly. In both branches the receiver requires
        // senders to hold SmsRetriever.SEND_PERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireActivity().registerReceiver(smsReceiver, smsIntentFilter, SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED);
        } else {
            requireActivity().registerReceiver(smsReceiver, smsIntentFilter, SmsRetriever.SEND_PERMISSION, null);
        }
    }
}
