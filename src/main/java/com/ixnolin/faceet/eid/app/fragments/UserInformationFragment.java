/*
 * Shows, checks and submits the personal-information and address form of the enrollment flow,
 * using an EnrollmentViewModel scoped to the activity. Each LiveData the form uses is watched by a
 * pair of handlers. The first handler receives whatever value is stored when the view is created.
 * If that value is in process, it replaces itself with a second handler that follows the live
 * request and shows error toasts. The address fields feed one another: a selected province starts
 * a city load, and a successful zip-code inquiry fills and unlocks the address. On submit, each
 * failing field is marked and the form scrolls to one of them; a successful enrollment returns a
 * result and finishes the activity.
 */
package com.ixnolin.faceet.eid.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.telvotec.enrollment.NetworkErrorException;
import com.telvotec.enrollment.ApiRepository;
import com.telvotec.enrollment.PostalAddress;
import com.telvotec.enrollment.InputPatterns;
import com.telvotec.enrollment.InvalidAuthTokenException;
import com.telvotec.enrollment.RegisterRepository;
import com.telvotec.enrollment.CustomerInfoObserver;
import com.telvotec.enrollment.IssueCertificateException;
import com.telvotec.enrollment.EnrollmentViewModel;
import com.telvotec.enrollment.MaritalStatus;
import com.telvotec.enrollment.CertificateInfo;
import com.telvotec.enrollment.ForeignName;
import com.telvotec.enrollment.PersonName;
import com.telvotec.enrollment.UnknownErrorException;
import com.telvotec.enrollment.NamadOutOfServiceException;
import com.telvotec.enrollment.OptionItem;
import com.telvotec.enrollment.PlaceType;
import com.telvotec.enrollment.DigitsNormalizer;
import com.telvotec.enrollment.PhoneNumberValidator;
import com.telvotec.enrollment.City;
import com.telvotec.enrollment.CivilRegistrationOutOfServiceException;
import com.telvotec.enrollment.Province;
import com.telvotec.enrollment.MelliCardRepository;
import com.telvotec.enrollment.CustomerInformationNotFoundException;
import com.telvotec.enrollment.ResultState;
import com.telvotec.enrollment.PersonDeadException;
import com.telvotec.enrollment.SmartTrustOutOfServiceException;
import com.telvotec.enrollment.DataInvalidException;
import com.ixnolin.faceet.eid.R;
import com.ixnolin.faceet.eid.app.activities.EIDBaseActivity;
import com.ixnolin.faceet.eid.app.activities.EIDEnrollActivity;
import com.ixnolin.faceet.eid.app.activities.ProcessFinishedActivity;
import com.ixnolin.faceet.eid.app.custom_views.CheckBoxView;
import com.ixnolin.faceet.eid.app.custom_views.FrameLayoutView;
import com.ixnolin.faceet.eid.app.custom_views.InputTextView;
import com.ixnolin.faceet.eid.app.custom_views.ProgressButtonView;
import com.ixnolin.faceet.eid.business.exceptions.BaseException;
import com.ixnolin.faceet.eid.business.exceptions.BiometricException;
import com.ixnolin.faceet.eid.business.exceptions.PKIException;
import com.ixnolin.faceet.eid.business.models.CertificateType;
import com.ixnolin.faceet.eid.business.models.DeviceType;
import com.ixnolin.faceet.eid.business.models.network.GetCustomerInformationRequestDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.regex.Pattern;

// Result state codes: 1 = successful, 2 = in process, 3 = failed.
public final class UserInformationFragment extends Fragment {

    /**
     * Activity-scoped view model assigned in observeViewModel. It holds the selections, the place
     * lists and the request results, so they outlive a recreated view. It must be assigned before
     * any handler or updateAddressFieldsVisibility reads it.
     */
    public EnrollmentViewModel viewModel;

    public ProgressButtonView sendButton;
    public InputTextView fatherNameInput;
    public InputTextView firstNameInput;
    public InputTextView lastNameInput;
    public InputTextView provinceInput;
    public InputTextView zipCodeInput;
    public InputTextView landlineNumberInput;
    public InputTextView cityInput;
    public InputTextView addressTypeInput;
    public InputTextView addressInput;
    public InputTextView emailInput;
    public CheckBoxView agreementCheckBox;
    public AppCompatImageView provinceRetryButton;
    public AppCompatImageView provinceArrow;
    public AppCompatImageView cityRetryButton;
    public ProgressButtonView zipCodeInquiryButton;
    public FrameLayoutView marriageStatusSelectorLayout;
    public AppCompatImageView cityArrow;
    public ProgressBar provinceProgress;
    public ProgressBar cityProgress;
    public RadioGroup marriageStatusSelector;
    public AppCompatTextView marriageStatusTitle;
    /**
     * True only when the view was created without saved state. handleProvinceResult clears it on
     * the first failed province load, so that first failure shows no toast and only later failures
     * do.
     */
    public boolean isInitialLoad;
    public View rootView;
    public ScrollView scrollView;
    public ProgressBar nameProgress;
    /**
     * Read from the fragment arguments in onCreate. It is passed to the zip inquiry, the
     * customer-information request, the submission and the finished screen, and it may be null
     * when the argument is absent.
     */
    public String authenticationReferenceToken;
    /**
     * Made visible by setLoading while an enrollment runs, and hidden again when it ends.
     */
    public View blockingView;
    /**
     * Created anew in each onStart and removed in onStop, so onStop removes exactly the instance
     * added by the preceding onStart.
     */
    public UserInformationTextWatcher userInformationTextWatcher;

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only a fresh creation counts as the initial load. This flag later decides whether the
        // first province failure is announced.
        isInitialLoad = savedInstanceState == null;
        // Views are bound before observing because LiveData may deliver a stored value
        // immediately, and the handlers touch these views. observeViewModel must also run before
        // updateAddressFieldsVisibility, which reads viewModel.addressType.
        bindViews(view);
        observeViewModel();
        updateAddressFieldsVisibility();

        // The shared action bar title belongs to the activity, so it is set through the activity's
        // view.
        EIDBaseActivity activity = (EIDBaseActivity) requireActivity();
        String title = getString(R.string.authentication);
        ((TextView) activity.findViewById(R.id.action_bar_title)).setText(title);

        // Prefilling and the first loads run only on a fresh creation. After recreation, the
        // activity-scoped view model and the restored view state carry the values.
        if (savedInstanceState == null) {
            CertificateInfo certificateInfo = RegisterRepository.instance.pendingRequest;
            // The pending request must have been stored earlier in the flow; a null here throws
            // NullPointerException.
            Objects.requireNonNull(certificateInfo);
            // For NAMAD certificates the names come from the pending request and are locked. A
            // blank father name hides that field, which also makes onSendClick skip the
            // father-name check.
            if (((EIDEnrollActivity) requireActivity()).certificateType.equals(CertificateType.NAMAD)) {
                firstNameInput.setText(certificateInfo.firstName);
                lastNameInput.setText(certificateInfo.lastName);
                firstNameInput.setEnabled(false);
                lastNameInput.setEnabled(false);
                String fatherName = certificateInfo.fatherName;
                if (fatherName != null && !fatherName.trim().isEmpty()) {
                    fatherNameInput.setText(certificateInfo.fatherName);
                    fatherNameInput.setEnabled(false);
                } else {
                    fatherNameInput.setVisibility(View.GONE);
                }
            }
            emailInput.setText(certificateInfo.email);
            // Starts the province load; its states reach handleProvinceState and then
            // handleProvinceResult.
            viewModel.loadProvinces();
            // For ETEMAD the names are requested only when foreignNameResult has no value yet, so
            // a stored result is not fetched again. The person-name result must already be
            // present, otherwise requireNonNull throws.
            if (((EIDEnrollActivity) requireActivity()).certificateType == CertificateType.ETEMAD && viewModel.foreignNameResult.getValue() == null) {
                ResultState nameState = ApiRepository.getInstance().personNameResult.getValue();
                Objects.requireNonNull(nameState);
                PersonName personName = (PersonName) nameState.data;
                MelliCardRepository repository = MelliCardRepository.getInstance();
                // The request combines the melli code, serial and birth date from the person name
                // with the authentication reference token. CustomerInfoObserver receives the
                // response along with the view model.
                GetCustomerInformationRequestDto requestDto = new GetCustomerInformationRequestDto(
                        personName.getMelliCode(), authenticationReferenceToken, personName.serial, personName.birthDate);
                repository.api.getCustomerInformation(requestDto).subscribe(new CustomerInfoObserver(viewModel));
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        userInformationTextWatcher = new UserInformationTextWatcher(this);
        // The zip-code input is watched only while the fragment is started.
        zipCodeInput.editText.addTextChangedListener(userInformationTextWatcher);
    }

    @Override
    public final void onStop() {
        super.onStop();
        zipCodeInput.editText.removeTextChangedListener(userInformationTextWatcher);
    }

    public final void observeViewModel() {
        // A ViewModelProvider keyed on the activity returns the same EnrollmentViewModel for every
        // recreation of this fragment's view within that activity.
        viewModel = new ViewModelProvider(requireActivity()).get(EnrollmentViewModel.class);
        // Observers are tied to the view lifecycle owner, so they stop when the view is destroyed
        // and are registered again with the next view. LiveData then hands each new observer its
        // latest stored value.
        viewModel.selectedCity.observe(getViewLifecycleOwner(), this::showCity);
        viewModel.selectedProvince.observe(getViewLifecycleOwner(), this::showProvince);
        viewModel.addressType.observe(getViewLifecycleOwner(), this::showAddressType);
        viewModel.places.provinces.observe(getViewLifecycleOwner(), this::handleProvinceState);
        viewModel.places.cities.observe(getViewLifecycleOwner(), this::handleCityListState);
        viewModel.enrollmentResult.observe(getViewLifecycleOwner(), this::handleEnrollmentState);
        viewModel.postalAddressResult.observe(getViewLifecycleOwner(), this::handleZipInquiryState);
        viewModel.foreignNameResult.observe(getViewLifecycleOwner(), this::handleNameLoadState);
    }

    /**
     * First handler for foreignNameResult. A stored in-process state disables the three name
     * inputs and switches to handleNameResult. removeObservers drops every observer this view
     * owner had on that LiveData, so only the result handler remains. Any other code simply
     * re-enables the inputs without rewriting their text.
     */
    public final void handleNameLoadState(ResultState result) {
        switch (result.code) {
            case 2:
                nameProgress.setVisibility(View.VISIBLE);
                firstNameInput.setEnabled(false);
                lastNameInput.setEnabled(false);
                fatherNameInput.setEnabled(false);
                viewModel.foreignNameResult.removeObservers(getViewLifecycleOwner());
                viewModel.foreignNameResult.observe(getViewLifecycleOwner(), this::handleNameResult);
                break;
            default:
                nameProgress.setVisibility(View.GONE);
                firstNameInput.setEnabled(true);
                lastNameInput.setEnabled(true);
                fatherNameInput.setEnabled(true);
                break;
        }
    }

    /**
     * Follows a running name request. On success it writes the three names from the ForeignName,
     * then falls through into the failure branch, so both outcomes hide the progress and re-enable
     * the inputs. Any other code shows progress and locks them again.
     */
    public final void handleNameResult(ResultState result) {
        switch (result.code) {
            case 1:
                firstNameInput.setText(((ForeignName) result.data).firstName);
                lastNameInput.setText(((ForeignName) result.data).lastName);
                fatherNameInput.setText(((ForeignName) result.data).fatherName);
            case 3:
                nameProgress.setVisibility(View.GONE);
                firstNameInput.setEnabled(true);
                lastNameInput.setEnabled(true);
                fatherNameInput.setEnabled(true);
                break;
            default:
                nameProgress.setVisibility(View.VISIBLE);
                firstNameInput.setEnabled(false);
                lastNameInput.setEnabled(false);
                fatherNameInput.setEnabled(false);
                break;
        }
    }

    /**
     * The address fields are shown when the address-type input has text and the view model holds a
     * type, or when the device-type test holds. This runs on creation, on each address-type change
     * and after view state is restored, because hasText depends on the restored text.
     */
    public final void updateAddressFieldsVisibility() {
        OptionItem addressType = viewModel.addressType.getValue();
        boolean isAddressTypeSelected = addressTypeInput.hasText() && addressType != null && addressType.type != null;

        // The device type is resolved from a fixed string, so this half of the condition gives the
        // same outcome on every call.
        int addressVisibility = isAddressTypeSelected || DeviceType.valueOf("smartphone".toUpperCase()) == DeviceType.CASHLESS ?
                View.VISIBLE : View.GONE;

        provinceInput.setVisibility(addressVisibility);
        cityInput.setVisibility(addressVisibility);
        zipCodeInput.setVisibility(addressVisibility);
        addressInput.setVisibility(addressVisibility);
        landlineNumberInput.setVisibility(addressVisibility);
    }

    /**
     * Looks up the form views by id and wires their listeners. It runs in onViewCreated before the
     * observers are added, so every handler finds its fields assigned.
     */
    public final void bindViews(View view) {
        blockingView = view.findViewById(R.id.blocking);
        scrollView = view.findViewById(R.id.scroll_view);
        firstNameInput = view.findViewById(R.id.first_name);
        lastNameInput = view.findViewById(R.id.last_name);
        fatherNameInput = view.findViewById(R.id.father_name);
        emailInput = view.findViewById(R.id.email);
        addressTypeInput = view.findViewById(R.id.address_type);
        provinceInput = view.findViewById(R.id.province);
        cityInput = view.findViewById(R.id.city);
        zipCodeInput = view.findViewById(R.id.zip_code);
        addressInput = view.findViewById(R.id.address);
        landlineNumberInput = view.findViewById(R.id.landline_number);
        agreementCheckBox = view.findViewById(R.id.agreement);
        sendButton = view.findViewById(R.id.send_button);
        provinceRetryButton = view.findViewById(R.id.province_retry);
        cityRetryButton = view.findViewById(R.id.city_retry);
        zipCodeInquiryButton = view.findViewById(R.id.zip_code_inquiry);
        provinceProgress = view.findViewById(R.id.province_progress);
        cityProgress = view.findViewById(R.id.city_progress);
        nameProgress = view.findViewById(R.id.name_progress);
        marriageStatusSelectorLayout = view.findViewById(R.id.marriage_status_selector_layout);
        marriageStatusSelector = view.findViewById(R.id.marriage_status_selector);
        marriageStatusTitle = view.findViewById(R.id.marriage_status_title);
        provinceArrow = view.findViewById(R.id.province_arrow);
        cityArrow = view.findViewById(R.id.city_arrow);
        rootView = view.findViewById(R.id.root_view);

        // Any touch on the scroll view hides the keyboard. Returning false leaves the event to the
        // scroll view, so scrolling still works.
        scrollView.setOnTouchListener((v, event) -> {
            ((EIDBaseActivity) requireActivity()).hideKeyboard();
            return false;
        });

        // Changing the agreement box clears the error mark that onSendClick may have set on it.
        agreementCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> agreementCheckBox.clearError());
        // ETEMAD gets English field titles, matching the Latin name pattern that onSendClick
        // applies. Other certificate types get Farsi titles and the Arabic-script pattern.
        if (((EIDEnrollActivity) requireActivity()).certificateType.equals(CertificateType.ETEMAD)) {
            firstNameInput.setTitle(getResources().getString(R.string.first_name_english));
            lastNameInput.setTitle(getResources().getString(R.string.last_name_english));
            fatherNameInput.setTitle(getResources().getString(R.string.father_name_english));
        } else {
            firstNameInput.setTitle(getResources().getString(R.string.first_name_farsi));
            lastNameInput.setTitle(getResources().getString(R.string.last_name_farsi));
            fatherNameInput.setTitle(getResources().getString(R.string.father_name_farsi));
        }

        // The address starts locked; in this class only a successful zip inquiry with an editable
        // address enables it.
        addressInput.setEnabled(false);

        sendButton.setOnClickListener(this::onSendClick);
        addressTypeInput.setOnClickListener(this::onAddressTypeClick);
        // The button hides itself and reloads; the province handlers show it again if the load
        // fails.
        provinceRetryButton.setOnClickListener(v -> {
            v.setVisibility(View.INVISIBLE);
            viewModel.loadProvinces();
        });
        cityRetryButton.setOnClickListener(this::onCityRetryClick);
        // The previous address is cleared and locked before inquiring, so an address from an
        // earlier zip code does not stay beside a new one. The zip code is normalized by
        // DigitsNormalizer before the request.
        zipCodeInquiryButton.setOnClickListener(v -> {
            zipCodeInquiryButton.setInProgress(true);
            addressInput.setText("");
            addressInput.setEnabled(false);
            zipCodeInput.clearError();
            viewModel.inquireZipCode(authenticationReferenceToken, DigitsNormalizer.normalize(zipCodeInput.getText()));
        });

        // The title fades in only while it is still at alpha 0, so only the first selection
        // animates it; each change also clears the selector's error mark.
        marriageStatusSelector.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            if (marriageStatusTitle.getAlpha() == 0f) {
                marriageStatusTitle.animate()
                        .alpha(1f)
                        .setDuration(getResources().getInteger(R.integer.title_fade_in_duration));
            }
            marriageStatusSelectorLayout.clearError();
        });
    }

    /**
     * First handler for postalAddressResult. In process, it shows progress, locks the zip and
     * address inputs and switches to handleZipCodeState. A stored success restores the lock states
     * without rewriting the address text; with a commission token it also hides the inquiry button
     * and locks the zip input. Any other code unlocks the zip input with no toast.
     */
    public final void handleZipInquiryState(ResultState result) {
        switch (result.code) {
            case 2:
                zipCodeInquiryButton.setInProgress(true);
                zipCodeInput.setEnabled(false);
                addressInput.setEnabled(false);
                viewModel.postalAddressResult.removeObservers(getViewLifecycleOwner());
                viewModel.postalAddressResult.observe(getViewLifecycleOwner(), this::handleZipCodeState);
                break;

            case 1:
                zipCodeInquiryButton.setInProgress(false);
                if (((EIDBaseActivity) requireActivity()).commissionToken != null) {
                    zipCodeInquiryButton.setVisibility(View.INVISIBLE);
                }
                // The returned PostalAddress decides whether the user may edit the address text.
                boolean isAddressEditable = ((PostalAddress) result.data).editable;
                zipCodeInput.setEnabled(((EIDBaseActivity) requireActivity()).commissionToken == null);
                addressInput.setEnabled(isAddressEditable);
                break;

            default:
                zipCodeInquiryButton.setInProgress(false);
                zipCodeInput.setEnabled(true);
                break;
        }
    }

    /**
     * Follows a live inquiry. Success also disables the inquiry button and writes the returned
     * address. Failure marks the zip field and shows a toast: DataInvalidException gets the
     * invalid-postal-code message, and any other error gets the general one. Any other code shows
     * progress and locks both inputs.
     */
    public final void handleZipCodeState(ResultState result) {
        switch (result.code) {
            case 1:
                zipCodeInquiryButton.setInProgress(false);
                zipCodeInquiryButton.setEnabled(false);
                if (((EIDBaseActivity) requireActivity()).commissionToken != null) {
                    zipCodeInquiryButton.setVisibility(View.INVISIBLE);
                }
                boolean isAddressEditable = ((PostalAddress) result.data).editable;
                zipCodeInput.setEnabled(((EIDBaseActivity) requireActivity()).commissionToken == null);
                addressInput.setEnabled(isAddressEditable);
                addressInput.setText(((PostalAddress) result.data).address);
                break;

            case 3:
                zipCodeInquiryButton.setInProgress(false);
                zipCodeInput.setEnabled(true);
                zipCodeInput.showError();
                Toast.makeText(requireContext(),
                        getString(result.error instanceof DataInvalidException ? R.string.postal_code_is_not_valid : R.string.http_exception_general),
                        Toast.LENGTH_SHORT).show();
                break;

            default:
                zipCodeInquiryButton.setInProgress(true);
                addressInput.setEnabled(false);
                zipCodeInput.setEnabled(false);
                break;
        }
    }

    /**
     * Runs on each address-type change in the view model. It shows the label, then re-evaluates
     * the address field visibility, which depends on that text.
     */
    public final void showAddressType(OptionItem addressType) {
        addressTypeInput.setText(addressType.label);
        updateAddressFieldsVisibility();
    }

    /**
     * Retries only when a province is selected and its input shows text; otherwise the button
     * stays visible and nothing loads.
     */
    public final void onCityRetryClick(View v) {
        Province province = viewModel.selectedProvince.getValue();
        if (province != null && provinceInput.hasText()) {
            v.setVisibility(View.INVISIBLE);
            viewModel.loadCities(province.id);
        }
    }

    /**
     * Opens the item selector with one OptionItem per PlaceType, each labelled from its string
     * resource, with search turned off. Focus is cleared first, and after navigating the form
     * scrolls to the address-type input.
     */
    public final void onAddressTypeClick(View v) {
        rootView.clearFocus();
        Bundle args = new Bundle(3);

        // An ArrayList is built because the Bundle receives the list through putSerializable.
        ArrayList<Object> addressTypes = new ArrayList<>(PlaceType.values().length + 1);
        for (PlaceType addressType : PlaceType.values()) {
            addressTypes.add(new OptionItem(addressType, getResources().getString(addressType.labelRes)));
        }

        args.putSerializable("ARG_ITEMS", addressTypes);
        args.putBoolean("ARG_SEARCHABLE", false);
        args.putString("ARG_TITLE", getString(R.string.address_type));

        NavController navController = Navigation.findNavController(requireActivity(), R.id.fragment_container);
        navController.navigate(R.id.action_userinformationfragment_to_itemselectorfragment, args);
        scrollView.scrollTo(0, addressTypeInput.getTop());
    }

    /**
     * Each emitted province shows its name and starts loading its cities. The city list states
     * reach handleCityListState or handleCityListResult.
     */
    public final void showProvince(Province province) {
        provinceInput.setText(province.name);
        viewModel.loadCities(province.id);
    }

    /**
     * A city whose provinceId differs from the selected province is shown as empty text. For
     * example, a city of province 3 while province 5 is selected leaves the field blank. The
     * selected province must be non-null here.
     */
    public final void showCity(City city) {
        if (city.provinceId != viewModel.selectedProvince.getValue().id) {
            cityInput.setText("");
        } else {
            cityInput.setText(city.name);
        }
    }

    /**
     * Checks the form, marks each failing field and submits only when all checks pass. The checks
     * run from the agreement up to the first name, and each failure overwrites firstInvalidView.
     * So the view scrolled to is the failing one checked last: if the landline and the email both
     * fail, the form scrolls to the email.
     */
    public final void onSendClick(View view) {
        OptionItem addressType = viewModel.addressType.getValue();
        Province province = viewModel.selectedProvince.getValue();
        // Null when neither the married nor the single button is checked.
        MaritalStatus maritalStatus = marriageStatusSelector.getCheckedRadioButtonId() == R.id.married ?
                MaritalStatus.MARRIED : marriageStatusSelector.getCheckedRadioButtonId() == R.id.single ?
                MaritalStatus.SINGLE : null;

        City city = viewModel.selectedCity.getValue();

        // The name inputs are matched against Latin text for ETEMAD and Arabic-script text
        // otherwise.
        Pattern namePattern = ((EIDEnrollActivity) requireActivity()).certificateType == CertificateType.ETEMAD ?
                InputPatterns.LATIN_TEXT_PATTERN : InputPatterns.ARABIC_TEXT_PATTERN;

        boolean isInputValid = true;
        View firstInvalidView = null;
        // Stays true when the address is missing and not editable, i.e. the zip code has not been inquired yet.
        boolean isZipCodeInquiryNeeded = true;

        if (!agreementCheckBox.isChecked()) {
            firstInvalidView = agreementCheckBox;
            agreementCheckBox.showError();
            isInputValid = false;
        }

        // The landline is normalized by DigitsNormalizer before it is validated, matching the
        // value that is later submitted.
        if (!PhoneNumberValidator.isValid(DigitsNormalizer.normalize(landlineNumberInput.getText()))) {
            firstInvalidView = landlineNumberInput;
            landlineNumberInput.showError();
            isInputValid = false;
        }

        // An empty or pattern-failing address is blamed on the address field when the user can
        // edit it. When it is locked, the zip code is blamed instead, because in this class only
        // an inquiry writes the address.
        if (!addressInput.hasText() || !InputPatterns.SAFE_TEXT_PATTERN.matcher(addressInput.getText()).matches()) {
            if (addressInput.editText.isEnabled()) {
                firstInvalidView = addressInput;
                addressInput.showError();
                isInputValid = false;
                isZipCodeInquiryNeeded = false;
            } else {
                firstInvalidView = zipCodeInput;
                zipCodeInput.showError();
                isInputValid = false;
            }
        } else {
            isZipCodeInquiryNeeded = false;
        }

        String zipCode = DigitsNormalizer.normalize(zipCodeInput.getText());
        // After normalizing, the zip code must be exactly ten digits; for example, a nine-digit
        // code fails the length test.
        if (!TextUtils.isDigitsOnly(zipCode) || zipCode.length() != 10) {
            firstInvalidView = zipCodeInput;
            zipCodeInput.showError();
            isInputValid = false;
        }

        // A missing city or one with a negative id counts as no selection; the province check
        // below uses the same rule.
        if (!cityInput.hasText() || city == null || city.id < 0) {
            firstInvalidView = cityInput;
            cityInput.showError();
            isInputValid = false;
        }

        if (!provinceInput.hasText() || province == null || province.id < 0) {
            firstInvalidView = provinceInput;
            provinceInput.showError();
            isInputValid = false;
        }

        if (!addressTypeInput.hasText() || addressType == null || addressType.type == null) {
            firstInvalidView = addressTypeInput;
            addressTypeInput.showError();
            isInputValid = false;
        }

        // The email is trimmed and normalized before matching, just as it is before submission.
        if (!emailInput.hasText() || !InputPatterns.isValidEmail(DigitsNormalizer.normalize(emailInput.getText().trim()))) {
            firstInvalidView = emailInput;
            emailInput.showError();
            isInputValid = false;
        }

        // A missing marital status marks the whole selector layout, which the radio listener
        // clears on the next selection.
        if (maritalStatus == null || marriageStatusSelector.getCheckedRadioButtonId() == -1) {
            firstInvalidView = marriageStatusSelectorLayout;
            marriageStatusSelectorLayout.showError();
            isInputValid = false;
        }

        // The father name is checked only while visible; NAMAD hides it when the pending request
        // has no father name.
        if (fatherNameInput.getVisibility() == View.VISIBLE) {
            if (!fatherNameInput.hasText() || !namePattern.matcher(fatherNameInput.getText().trim()).matches()) {
                firstInvalidView = fatherNameInput;
                fatherNameInput.showError();
                isInputValid = false;
            }
        }

        if (!lastNameInput.hasText() || !namePattern.matcher(lastNameInput.getText().trim()).matches()) {
            firstInvalidView = lastNameInput;
            lastNameInput.showError();
            isInputValid = false;
        }

        if (!firstNameInput.hasText() || !namePattern.matcher(firstNameInput.getText().trim()).matches()) {
            firstInvalidView = firstNameInput;
            firstNameInput.showError();
            isInputValid = false;
        }

        // The toast depends on the view that was kept. The agreement box stays only when it is the
        // sole failure, because every later check overwrites it. The zip code together with
        // isZipCodeInquiryNeeded asks for the postal inquiry. Anything else, such as a
        // wrong-length zip code beside a valid address, gets the general check message.
        if (!isInputValid) {
            scrollView.smoothScrollTo(0, firstInvalidView.getTop());
            Toast.makeText(requireContext(),
                    getString(firstInvalidView.equals(agreementCheckBox) ?
                            R.string.accept_agreements : firstInvalidView.equals(zipCodeInput) && isZipCodeInquiryNeeded ?
                            R.string.postal_code_validation_needed : R.string.check_items),
                    Toast.LENGTH_SHORT).show();
        }

        if (isInputValid) {
            // Validation guarantees one of the two buttons is checked, so anything not married is
            // single.
            maritalStatus = marriageStatusSelector.getCheckedRadioButtonId() == R.id.married ?
                    MaritalStatus.MARRIED : MaritalStatus.SINGLE;

            // Sends the trimmed names, the normalized email, zip code and landline, the view
            // model's selections, and the hashed address from the last postal inquiry. The
            // postalAddressResult value must hold a PostalAddress; here that is true once the
            // address field got its text from a successful inquiry.
            viewModel.submitUserInformation(
                    authenticationReferenceToken,
                    firstNameInput.getText().trim(),
                    lastNameInput.getText().trim(),
                    fatherNameInput.getText().trim(),
                    DigitsNormalizer.normalize(emailInput.getText().trim()),
                    maritalStatus,
                    viewModel.addressType.getValue().type,
                    viewModel.selectedCity.getValue(),
                    viewModel.selectedProvince.getValue(),
                    DigitsNormalizer.normalize(zipCodeInput.getText()),
                    addressInput.getText(),
                    ((PostalAddress) viewModel.postalAddressResult.getValue().data).hashedAddress,
                    DigitsNormalizer.normalize(landlineNumberInput.getText()),
                    requireActivity());
        }
    }

    /**
     * First handler for the province list. In process, it shows progress and switches to
     * handleProvinceResult. A stored success, as after the view is recreated, installs the
     * selector click listener at once. Any other code shows the retry button with no toast.
     */
    public final void handleProvinceState(ResultState result) {
        switch (result.code) {
            case 2:
                provinceProgress.setVisibility(View.VISIBLE);
                provinceRetryButton.setVisibility(View.INVISIBLE);
                viewModel.places.provinces.removeObservers(getViewLifecycleOwner());
                viewModel.places.provinces.observe(getViewLifecycleOwner(), this::handleProvinceResult);
                break;

            case 1:
                // The list is copied into an ArrayList, so the click listener captures a list that
                // putSerializable can carry.
                ArrayList<Object> provinces = new ArrayList<>((Collection<?>) result.data);
                provinceArrow.setVisibility(View.VISIBLE);
                // Clicking the province opens the searchable item selector with this list, after
                // clearing focus.
                provinceInput.setOnClickListener(v -> {
                    rootView.clearFocus();
                    Bundle args = new Bundle(3);
                    args.putSerializable("ARG_ITEMS", provinces);
                    args.putBoolean("ARG_SEARCHABLE", true);
                    args.putString("ARG_TITLE", getString(R.string.province));

                    NavController navController = Navigation.findNavController(requireActivity(), R.id.fragment_container);
                    navController.navigate(R.id.action_userinformationfragment_to_itemselectorfragment, args);
                    scrollView.scrollTo(0, provinceInput.getTop());
                });
                provinceProgress.setVisibility(View.INVISIBLE);
                provinceRetryButton.setVisibility(View.INVISIBLE);
                break;

            default:
                provinceProgress.setVisibility(View.INVISIBLE);
                provinceRetryButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Follows a running province load. Success behaves as in handleProvinceState. Failure shows
     * the retry button, plus a toast for the two error types handled here; other errors get no
     * toast.
     */
    public final void handleProvinceResult(ResultState result) {
        switch (result.code) {
            case 1:
                ArrayList<Object> provinces = new ArrayList<>((Collection<?>) result.data);
                provinceArrow.setVisibility(View.VISIBLE);

                provinceInput.setOnClickListener(v -> {
                    rootView.clearFocus();
                    Bundle args = new Bundle(3);
                    args.putSerializable("ARG_ITEMS", provinces);
                    args.putBoolean("ARG_SEARCHABLE", true);
                    args.putString("ARG_TITLE", getString(R.string.province));

                    NavController navController = Navigation.findNavController(requireActivity(), R.id.fragment_container);
                    navController.navigate(R.id.action_userinformationfragment_to_itemselectorfragment, args);
                    scrollView.scrollTo(0, provinceInput.getTop());
                });
                provinceProgress.setVisibility(View.INVISIBLE);
                provinceRetryButton.setVisibility(View.INVISIBLE);
                break;

            case 3:
                // The first failure after a fresh creation only clears the flag, so a load that
                // fails on opening the screen shows the retry button without a toast.
                if (isInitialLoad) {
                    isInitialLoad = false;
                } else if (result.error instanceof SmartTrustOutOfServiceException) {
                    Toast.makeText(requireContext(),
                            R.string.smart_trust_out_of_service_error,
                            Toast.LENGTH_SHORT).show();
                } else if (result.error instanceof NetworkErrorException) {
                    Toast.makeText(requireContext(),
                            R.string.http_exception_general,
                            Toast.LENGTH_SHORT).show();
                }
                provinceProgress.setVisibility(View.INVISIBLE);
                provinceRetryButton.setVisibility(View.VISIBLE);
                break;

            default:
                provinceProgress.setVisibility(View.VISIBLE);
                provinceRetryButton.setVisibility(View.INVISIBLE);
                break;
        }
    }


    /**
     * First handler for the city list. In process, it shows progress and switches to
     * handleCityListResult. A stored success makes the city input clickable with the loaded list.
     * Any other code hides the arrow, makes the input unclickable and shows the retry button, with
     * no toast.
     */
    public final void handleCityListState(ResultState result) {
        switch (result.code) {
            case 2:
                cityProgress.setVisibility(View.VISIBLE);
                cityRetryButton.setVisibility(View.INVISIBLE);
                viewModel.places.cities.removeObservers(getViewLifecycleOwner());
                viewModel.places.cities.observe(getViewLifecycleOwner(), this::handleCityListResult);
                break;

            case 1:
                // A list that arrives while no province is selected is ignored, and the progress
                // and retry states are left as they were.
                if (viewModel.selectedProvince.getValue() == null) {
                    return;
                }
                // The list is copied so the click listener captures a serializable ArrayList for
                // the selector arguments.
                ArrayList<Object> cities = new ArrayList<>((Collection<?>) result.data);
                cityArrow.setVisibility(View.VISIBLE);
                cityInput.setClickable(true);

                cityInput.setOnClickListener(v -> {
                    rootView.clearFocus();
                    Bundle args = new Bundle(3);
                    args.putSerializable("ARG_ITEMS", cities);
                    args.putBoolean("ARG_SEARCHABLE", true);
                    args.putString("ARG_TITLE", getString(R.string.city));

                    NavController navController = Navigation.findNavController(requireActivity(), R.id.fragment_container);
                    navController.navigate(R.id.action_userinformationfragment_to_itemselectorfragment, args);
                    scrollView.scrollTo(0, cityInput.getTop());
                });

                cityProgress.setVisibility(View.INVISIBLE);
                cityRetryButton.setVisibility(View.INVISIBLE);
                break;

            default:
                cityArrow.setVisibility(View.INVISIBLE);
                cityInput.setClickable(false);
                cityRetryButton.setVisibility(View.VISIBLE);
                cityProgress.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Follows a running city load. Success behaves as in handleCityListState. Failure makes the
     * input unclickable, shows the retry button, and shows a toast for unknown,
     * service-unavailable or network errors. Any other code shows progress with the input locked.
     */
    public final void handleCityListResult(ResultState result) {
        switch (result.code) {
            case 1:
                if (viewModel.selectedProvince.getValue() == null) {
                    return;
                }
                ArrayList<Object> cities = new ArrayList<>((Collection<?>) result.data);
                cityArrow.setVisibility(View.VISIBLE);
                cityInput.setClickable(true);

                cityInput.setOnClickListener(v -> {
                    rootView.clearFocus();
                    Bundle args = new Bundle(3);
                    args.putSerializable("ARG_ITEMS", cities);
                    args.putBoolean("ARG_SEARCHABLE", true);
                    args.putString("ARG_TITLE", getString(R.string.city));

                    NavController navController = Navigation.findNavController(requireActivity(), R.id.fragment_container);
                    navController.navigate(R.id.action_userinformationfragment_to_itemselectorfragment, args);
                    scrollView.scrollTo(0, cityInput.getTop());
                });

                cityProgress.setVisibility(View.INVISIBLE);
                cityRetryButton.setVisibility(View.INVISIBLE);
                break;

            case 3:
                cityArrow.setVisibility(View.INVISIBLE);
                cityInput.setClickable(false);
                if (result.error instanceof UnknownErrorException) {
                    Toast.makeText(requireContext(),
                            R.string.unknown_error,
                            Toast.LENGTH_SHORT).show();
                } else if (result.error instanceof SmartTrustOutOfServiceException) {
                    Toast.makeText(requireContext(),
                            R.string.smart_trust_out_of_service_error,
                            Toast.LENGTH_SHORT).show();
                } else if (result.error instanceof NetworkErrorException) {
                    Toast.makeText(requireContext(),
                            R.string.http_exception_general,
                            Toast.LENGTH_SHORT).show();
                }
                cityProgress.setVisibility(View.INVISIBLE);
                cityRetryButton.setVisibility(View.VISIBLE);
                break;

            default:
                cityArrow.setVisibility(View.INVISIBLE);
                cityInput.setClickable(false);
                cityProgress.setVisibility(View.VISIBLE);
                cityRetryButton.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * First handler for the enrollment result. In process, it blocks the form and switches to
     * handleEnrollmentResult. A stored success navigates and finishes at once. Any other code only
     * unblocks the form and resets the button.
     */
    public final void handleEnrollmentState(ResultState result) {
        switch (result.code) {
            case 2:
                setLoading(true);
                sendButton.setInProgress(true);
                viewModel.enrollmentResult.removeObservers(getViewLifecycleOwner());
                viewModel.enrollmentResult.observe(getViewLifecycleOwner(), this::handleEnrollmentResult);
                break;

            case 1:
                setLoading(false);
                Bundle args = new Bundle(1);
                args.putString(ProcessFinishedActivity.ARG_AUTHENTICATION_REFERENCE_TOKEN, authenticationReferenceToken);
                // Navigates to the finished screen carrying the token; finishEnrollment then sets
                // the result and closes this activity.
                Navigation.findNavController(requireActivity(), R.id.fragment_container).navigate(R.id.action_userInformationFragment_to_processFinishedActivity, args);
                finishEnrollment(authenticationReferenceToken);
                break;

            default:
                setLoading(false);
                sendButton.setInProgress(false);
                break;
        }
    }

    /**
     * Follows a running enrollment. Success goes to the finished screen. Failure unblocks the form
     * and picks a toast message by error type, though some branches leave without a toast. Any
     * other code keeps the form blocked.
     */
    public final void handleEnrollmentResult(ResultState result) {
        switch (result.code) {
            case 1:
                setLoading(false);
                Bundle args = new Bundle(1);
                args.putString(ProcessFinishedActivity.ARG_AUTHENTICATION_REFERENCE_TOKEN, authenticationReferenceToken);
                Navigation.findNavController(requireActivity(), R.id.fragment_container).navigate(R.id.action_userInformationFragment_to_processFinishedActivity, args);
                finishEnrollment(authenticationReferenceToken);
                break;

            case 3:
                setLoading(false);
                sendButton.setInProgress(false);

                BaseException cause = result.error;
                int errorMessageResId;

                // For a PKIException, the wrapped cause decides the message. A SecurityException
                // and the general biometric error give the biometric-failed message; no enrolled
                // biometrics gives its own message; any other biometric code gives the hardware
                // message. Any other cause goes to the activity's handleError, and no toast is
                // shown here.
                if (cause instanceof PKIException) {
                    if (cause.getCause() instanceof SecurityException) {
                        errorMessageResId = R.string.biometric_failed_error;
                    } else if (cause.getCause() instanceof BiometricException) {
                        int code = ((BiometricException) cause.getCause()).getCode();
                        if (code == BiometricException.BIOMETRIC_ERROR_NONE_ENROLLED) {
                            errorMessageResId = R.string.biometric_none_enrolled_error;
                        } else if (code == BiometricException.BIOMETRIC_ERROR_GENERAL) {
                            errorMessageResId = R.string.biometric_failed_error;
                        } else {
                            errorMessageResId = R.string.biometric_hardware_error;
                        }
                    } else {
                        ((EIDEnrollActivity) requireActivity()).handleError(cause);
                        return;
                    }
                } else if (cause instanceof PersonDeadException) {
                    errorMessageResId = R.string.deceased_person_exception;
                } else if (cause instanceof CivilRegistrationOutOfServiceException) {
                    errorMessageResId = R.string.civil_registration_out_of_service_error;
                } else if (cause instanceof IssueCertificateException) {
                    errorMessageResId = R.string.unknown_error;
                } else if (cause instanceof SmartTrustOutOfServiceException) {
                    errorMessageResId = R.string.smart_trust_out_of_service_error;
                } else if (cause instanceof NamadOutOfServiceException) {
                    errorMessageResId = R.string.namad_out_of_service_error;
                } else if (cause instanceof CustomerInformationNotFoundException) {
                    errorMessageResId = R.string.user_birthdate_is_wrong_error;
                } else if (cause instanceof InvalidAuthTokenException) {
                    // Without a commission token, an invalid token shows a toast and goes back.
                    // With a commission token, the flow ends at the finished screen with a null
                    // token, so finishEnrollment reports IS_ENROLLED as false.
                    if (((EIDBaseActivity) requireActivity()).commissionToken == null) {
                        Toast.makeText(requireActivity(), R.string.authentication_token_is_invalid, Toast.LENGTH_SHORT).show();
                        requireActivity().onBackPressed();
                    } else {
                        Bundle bundle = new Bundle(1);
                        bundle.putString(ProcessFinishedActivity.ARG_AUTHENTICATION_REFERENCE_TOKEN, null);
                        Navigation.findNavController(requireActivity(), R.id.fragment_container).navigate(R.id.action_userInformationFragment_to_processFinishedActivity, bundle);
                        finishEnrollment(null);
                    }
                    return;
                } else if (cause instanceof DataInvalidException) {
                    errorMessageResId = R.string.validation_error;
                } else if (cause instanceof NetworkErrorException) {
                    errorMessageResId = R.string.http_exception_general;
                } else {
                    // Errors not matched above end the handler with the form unblocked and no
                    // message.
                    return;
                }

                Toast.makeText(requireContext(), errorMessageResId, Toast.LENGTH_SHORT).show();
                break;

            default:
                setLoading(true);
                sendButton.setInProgress(true);
                break;
        }
    }

    /** The enrollment ends with the process-finished screen: the caller gets IS_ENROLLED (true with a reference token). */
    public final void finishEnrollment(String referenceToken) {
        // RESULT_OK is set in both cases, so the caller tells the outcomes apart by the extra
        // alone: finishEnrollment(null) puts false, and any token puts true.
        Intent result = new Intent();
        result.putExtra(EIDEnrollActivity.IS_ENROLLED, referenceToken != null);
        requireActivity().setResult(Activity.RESULT_OK, result);
        requireActivity().finish();
    }

    /**
     * While loading, the form is covered and the action-bar arrow is hidden; both are restored
     * afterwards. The arrow step is skipped when there is no support action bar, and otherwise
     * expects a custom view containing that arrow.
     */
    public final void setLoading(boolean isLoading) {
        if (isLoading) {
            blockingView.setVisibility(View.VISIBLE);
            if (((EIDBaseActivity) requireActivity()).getSupportActionBar() != null) {
                ((EIDBaseActivity) requireActivity()).getSupportActionBar().getCustomView().findViewById(R.id.action_bar_arrow_button).setVisibility(View.INVISIBLE);
            }
        } else {
            blockingView.setVisibility(View.GONE);
            if (((EIDBaseActivity) requireActivity()).getSupportActionBar() != null) {
                ((EIDBaseActivity) requireActivity()).getSupportActionBar().getCustomView().findViewById(R.id.action_bar_arrow_button).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void onViewStateRestored(Bundle bundle) {
        super.onViewStateRestored(bundle);
        // Runs after the input texts are restored, so the visibility check sees the restored
        // address-type text.
        updateAddressFieldsVisibility();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws IllegalStateException when the fragment has no arguments; the
        // token itself may still be null.
        authenticationReferenceToken = requireArguments().getString("ARG_AUTHENTICATION_REFERENCE_TOKEN");
        OnBackPressedCallback callback = new UserInformationBackCallback(this);
        // The callback is registered with this fragment as its lifecycle owner, so it receives
        // back presses only while the fragment is started and is removed when the fragment is
        // destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_user_information, container, false);
    }
}
