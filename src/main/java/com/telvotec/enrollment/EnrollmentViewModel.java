package com.telvotec.enrollment;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.ixnolin.faceet.eid.app.activities.EIDEnrollActivity;
import com.ixnolin.faceet.eid.business.exceptions.BiometricException;
import com.ixnolin.faceet.eid.business.exceptions.PKIException;
import com.ixnolin.faceet.eid.business.models.CertificateType;
import com.ixnolin.faceet.eid.business.models.network.GetAddressByPostalCodeRequestDto;
import com.ixnolin.faceet.eid.business.models.network.GetCityInformationRequestDto;
import com.ixnolin.faceet.eid.business.models.network.GetProvinceInformationRequestDto;


/**
 * The user-information step of the enrollment: the customer's names, the country divisions, the postal-code
 * inquiry, what the user picks, and the end of the enrollment (registration and certificate).
 * Result state codes: 1 = successful, 2 = in process, 3 = failed.
 */
public final class EnrollmentViewModel extends AndroidViewModel {
    public final RegisterRepository registerRepository = RegisterRepository.getInstance();
    public final ViewModelRepository places = ViewModelRepository.getInstance();

    public MutableLiveData<ResultState> enrollmentResult = new MutableLiveData<>();
    public MutableLiveData<ResultState> foreignNameResult = new MutableLiveData<>();
    public MutableLiveData<ResultState> postalAddressResult = new MutableLiveData<>();
    public final MutableLiveData<City> selectedCity = new MutableLiveData<>();
    public final MutableLiveData<Province> selectedProvince = new MutableLiveData<>();
    public final MutableLiveData<OptionItem> addressType = new MutableLiveData<>();

    public EnrollmentViewModel(@NonNull Application application) {
        super(application);
    }

    public void loadProvinces() {
        // A cache hit posts state 1 with the cached list and sends no request. LiveData.setValue
        // must then run on the main thread.
        Object cached = places.cache.cache.get("PROVINCES_KEY");
        if (cached != null) {
            places.provinces.setValue(new ResultState(1, cached, null));
            return;
        }
        MelliCardRepository.getInstance().api.getProvinceInformation(new GetProvinceInformationRequestDto())
                .subscribe(new ProvinceObserver(places));
    }

    public void loadCities(int provinceId) {
        // Cities are cached per province: province 8 is looked up as "CITIES_KEY_8".
        Object cached = places.cache.cache.get("CITIES_KEY_" + provinceId);
        if (cached != null) {
            places.cities.setValue(new ResultState(1, cached, null));
            return;
        }
        MelliCardRepository.getInstance().api.getCityInformation(new GetCityInformationRequestDto(provinceId))
                .subscribe(new CityObserver(places, provinceId));
    }

    public void inquireZipCode(String authenticationReferenceToken, String zipCode) {
        // person() must already hold the scanned card, or this throws before any request is made.
        MelliCardRepository.getInstance().api.getAddressByPostalCode(
                        new GetAddressByPostalCodeRequestDto(person().getMelliCode(), authenticationReferenceToken, zipCode))
                .subscribe(new PostalCodeObserver(this));
    }

    /**
     * Sends the form: the biometric prompt, then the key pair and its CSR
     * (CertificateIssuanceStep.onCertificateRequest), the registration, the certificate, and the user information
     * stored (CertificateIssuanceStep.onCertificateSaved).
     */
    public void submitUserInformation(String authenticationReferenceToken, String firstName, String lastName,
                                      String fatherName, String email, MaritalStatus maritalStatus,
                                      PlaceType placeType, City city, Province province, String postalCode,
                                      String address, String hashedAddress, String landline,
                                      FragmentActivity activity) {
        // State 2 is posted before the prompt opens. Like every setValue here, this call must be
        // on the main thread.
        enrollmentResult.setValue(new ResultState(2, null, null));
        PersonName card = person();
        // The card's code, serial and birth date are kept, and the names are the ones typed in the
        // form.
        PersonName personName = new PersonName(card.melliCode, card.serial, card.birthDate);
        personName.firstName = firstName;
        personName.lastName = lastName;
        personName.fatherName = fatherName;
        CertificateInfo pending = registerRepository.pendingRequest;
        // Without a pending request the Shahab code is null, and the national code is used as the
        // serial below.
        String shahabCode = pending != null ? pending.serialNumber : null;
        // The activity must be an EIDEnrollActivity, or this throws ClassCastException.
        CertificateType certificateType = ((EIDEnrollActivity) activity).certificateType;
        try {
            CertificateStore store = CertificateProviderFactory.create(certificateType);
            // The listener is set before the prompt starts, so the signing callback always has
            // somewhere to report.
            store.listener = new CertificateIssuanceStep(this, activity, card.melliCode, card.serial, card.birthDate,
                    personName, authenticationReferenceToken, hashedAddress, maritalStatus, placeType, city,
                    province, postalCode, landline, email, address, card.melliCode, shahabCode, store);
            // the key's serial: the Shahab code where the caller gave one (Namad), else the national code
            store.startBiometricSigning(activity, new CertificateInfo(firstName, lastName, fatherName, email,
                    shahabCode != null ? shahabCode : card.melliCode, landline, card.melliCode));
        } catch (PKIException e) {
            enrollmentResult.setValue(new ResultState(3, null, e));
        } catch (BiometricException e) {
            enrollmentResult.setValue(new ResultState(3, null, new PKIException(e)));
        }
    }

    /** The person the card scan named (national code, card serial, birth date). */
    private static PersonName person() {
        // Throws NullPointerException if personNameResult has no value yet. The data must be a
        // PersonName.
        return (PersonName) ApiRepository.getInstance().personNameResult.getValue().data;
    }
}
