/*
 * Collects a melli code, a serial and a birth date split into year, month and day fields, then
 * validates them on submit. Valid input is posted as a PersonName into the activity-scoped
 * RegistrationViewModel before the host is asked to navigate on. The same LiveData is observed, so
 * whatever it holds, including the value this screen posts, is copied back into the fields by
 * renderState. One shared text watcher listens to all five inputs, and updateSubmitButton enables
 * submit only when every field has its full length.
 */
package com.ixnolin.faceet.eid.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.telvotec.enrollment.ApiRepository;
import com.telvotec.enrollment.CertificateInfo;
import com.telvotec.enrollment.DigitsNormalizer;
import com.telvotec.enrollment.NationalCodeValidator;
import com.telvotec.enrollment.PersonName;
import com.telvotec.enrollment.RegisterRepository;
import com.telvotec.enrollment.RegistrationViewModel;
import com.telvotec.enrollment.ResultState;
import com.ixnolin.faceet.eid.R;
import com.ixnolin.faceet.eid.app.activities.EIDBaseActivity;
import com.ixnolin.faceet.eid.app.custom_views.InputTextView;
import com.ixnolin.faceet.eid.app.custom_views.ProgressButtonView;
import com.ixnolin.tools.jalali.JalaliDate;

import java.util.Objects;
import java.util.regex.Pattern;

public final class MelliCardInformationFragment extends Fragment {
    public RegistrationViewModel viewModel;
    public final MelliCardInformationTextWatcher validationWatcher = new MelliCardInformationTextWatcher(this);
    public InputTextView melliCodeInput;
    public InputTextView serialInput;
    public InputTextView dayInput;
    public InputTextView monthInput;
    public InputTextView yearInput;
    public ProgressButtonView submitButton;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_melli_card_information, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        observeViewModel();
    }

    public void observeViewModel() {
        viewModel = new ViewModelProvider(requireActivity()).get(RegistrationViewModel.class);
        // Bound to the view lifecycle owner, so observation stops when the view is destroyed.
        // LiveData replays its current value, so a PersonName posted earlier refills the fields
        // when the view returns.
        viewModel.repository.personNameResult.observe(getViewLifecycleOwner(), this::renderState);
    }

    public void initViews(View view) {
        melliCodeInput = view.findViewById(R.id.melli_code_input_text_view);
        serialInput = view.findViewById(R.id.serial_input_text_view);
        dayInput = view.findViewById(R.id.day_input_text_view);
        monthInput = view.findViewById(R.id.month_input_text_view);
        yearInput = view.findViewById(R.id.year_input_text_view);
        melliCodeInput.editText.addTextChangedListener(validationWatcher);
        serialInput.editText.addTextChangedListener(validationWatcher);
        dayInput.editText.addTextChangedListener(validationWatcher);
        monthInput.editText.addTextChangedListener(validationWatcher);
        yearInput.editText.addTextChangedListener(validationWatcher);
        submitButton = view.findViewById(R.id.submit_button);
        submitButton.setOnClickListener(this::onSubmitClick);
        // The IME Next action moves focus from melli code to serial, year, month, then day; the
        // day field has no handler, so its action gets default handling.
        melliCodeInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                serialInput.requestFocus();
                return true;
            }
            return false;
        });
        serialInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                yearInput.requestFocus();
                return true;
            }
            return false;
        });
        yearInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                monthInput.requestFocus();
                return true;
            }
            return false;
        });
        monthInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                dayInput.requestFocus();
                return true;
            }
            return false;
        });
    }

    public void onSubmitClick(final View v) {
        // Checks run in order and stop at the first failure with a toast: melli code, serial
        // format, birth date shape, calendar validity, then the match with the pending request.
        if (!NationalCodeValidator.isValid(DigitsNormalizer.normalize(melliCodeInput.getText()))) {
            Toast.makeText(requireContext(), R.string.melli_code_is_wrong, Toast.LENGTH_SHORT).show();
        } else if (!Pattern.matches("^(\\d([PGMRNpgmrn\\s])(\\d{8}))+$", DigitsNormalizer.normalize(serialInput.getText()))) {
            Toast.makeText(requireContext(), R.string.serial_is_wrong, Toast.LENGTH_SHORT).show();
        } else {
            // Digits from year, month and day are normalized and joined, and dashes are inserted
            // before positions 4 and 6, so 13700512 becomes 1370-05-12.
            String rawBirthdate = DigitsNormalizer.normalize(yearInput.getText() + monthInput.getText() + dayInput.getText());
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < rawBirthdate.length(); i++) {
                if (i == 4)
                    builder.append("-");
                if (i == 6)
                    builder.append("-");
                builder.append(rawBirthdate.charAt(i));
            }
            String normalizedBirthdate = builder.toString();
            // Only the dash form can come from the builder. A short input such as 137051 becomes
            // 1370-51 and fails here, before the substring parsing below. A passing value such as
            // 1370-05-12 is then read as year 1370, month 5, day 12 and checked as a Jalali date.
            if (!Pattern.matches("^(\\d{4}([-])(\\d{2})([-])(\\d{2})|\\d{4}([.])(\\d{2})([.])(\\d{2})|\\d{4}([\\/])(\\d{2})([\\/])(\\d{2}))+$", normalizedBirthdate)) {
                Toast.makeText(requireContext(), R.string.birthdate_is_wrong, Toast.LENGTH_SHORT).show();
            } else if (!new JalaliDate(Integer.parseInt(normalizedBirthdate.substring(0, 4)),
                    Integer.parseInt(normalizedBirthdate.substring(5, 7)),
                    Integer.parseInt(normalizedBirthdate.substring(8, 10))).isValid()) {
                Toast.makeText(requireContext(), R.string.birthdate_is_wrong, Toast.LENGTH_SHORT).show();
            } else {
                CertificateInfo pendingCertificateInfo = RegisterRepository.instance.pendingRequest;
                // A pending request must exist; otherwise requireNonNull throws
                // NullPointerException.
                Objects.requireNonNull(pendingCertificateInfo);
                String userMelliCode = pendingCertificateInfo.melliCode;
                // When the pending request has no melli code, any valid code is accepted;
                // otherwise it must equal the entered code after normalization.
                if (userMelliCode != null) {
                    if (!userMelliCode.equals(DigitsNormalizer.normalize(melliCodeInput.getText()))) {
                        Toast.makeText(requireContext(), R.string.melli_code_is_not_related_to_user, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                ApiRepository repository = viewModel.repository;
                // The birth date is stored as the compact digit string without dashes, the same
                // eight-character form that renderState slices back into fields.
                PersonName personName = new PersonName(DigitsNormalizer.normalize(melliCodeInput.getText()), DigitsNormalizer.normalize(serialInput.getText()), DigitsNormalizer.normalize(yearInput.getText() + monthInput.getText() + dayInput.getText()));
                // Setting the value also triggers renderState through this fragment's own
                // observer.
                repository.personNameResult.setValue(new ResultState(1, personName, null));
                ((EIDBaseActivity) requireActivity()).navigateToAction(null);
            }
        }
    }

    public void renderState(final ResultState state) {
        PersonName personName = (PersonName) state.data;
        melliCodeInput.setText(personName.getMelliCode());
        serialInput.setText(personName.serial == null ? "" : personName.serial);
        String date = personName.birthDate == null ? "" : personName.birthDate;
        // Each slice is clamped to the string length, so short or empty dates fill what they can:
        // 1370051 gives year 1370, month 05, day 1.
        yearInput.setText(date.substring(0, Math.min(4, date.length())));
        monthInput.setText(date.substring(Math.min(4, date.length()), Math.min(6, date.length())));
        dayInput.setText(date.substring(Math.min(6, date.length()), Math.min(8, date.length())));
        updateSubmitButton();
    }

    public void updateSubmitButton() {
        // Required lengths are melli code 10, serial 10, day 2, month 2 and year 4; any other
        // length disables submit.
        submitButton.setEnabled(!(melliCodeInput.getText().length() != 10
                || serialInput.getText().length() != 10
                || dayInput.getText().length() != 2
                || monthInput.getText().length() != 2
                || yearInput.getText().length() != 4));
    }
}
