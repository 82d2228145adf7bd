/*
 * Process-wide holder that sends customer registrations and exposes their outcome in
 * registerResult. registerCustomer converts the form values into request DTOs, encodes the photo
 * as Base64 JPEG, and subscribes a RegisterObserver. That observer posts states to registerResult
 * and notifies the optional callback. CertificateIssuanceStep later reads the UserInformation that
 * ends up in registerResult.
 */
package com.telvotec.enrollment;

import android.graphics.Bitmap;

import androidx.lifecycle.MutableLiveData;

import com.ixnolin.faceet.eid.business.models.network.AddressType;
import com.ixnolin.faceet.eid.business.models.network.CustomerRegisterAddress;
import com.ixnolin.faceet.eid.business.models.network.MarriageStatus;
import com.ixnolin.faceet.eid.business.models.network.RegisterCustomerInformationRequestDto;

import io.reactivex.android.schedulers.AndroidSchedulers;

public final class RegisterRepository {
    /**
     * Created eagerly, so every caller, including RegisterObserver through its owner field, shares
     * one registerResult.
     */
    public static final RegisterRepository instance = new RegisterRepository();

    public static RegisterRepository getInstance() {
        return instance;
    }

    public CertificateInfo pendingRequest;

    /**
     * Holds only the latest state, so a new registration replaces the previous result.
     */
    public final MutableLiveData<ResultState> registerResult = new MutableLiveData<>();

    public void registerCustomer(
            String firstName,
            String lastName,
            String fatherName,
            String authenticationReferenceToken,
            Bitmap photo,
            String shenasnamehNumber,
            String shenasnamehSerial,
            String eslDate,
            String hashedAddress,
            MaritalStatus maritalStatus,
            PlaceType addressType,
            City city,
            Province province,
            String postalCode,
            String phoneNumber,
            String email,
            String address,
            String nationalCode,
            String shahabCode,
            ResultCallback callback
    ) {

        MelliCardRepository repository = MelliCardRepository.getInstance();
        // City and province ids are sent as decimal strings; a null city or province throws
        // NullPointerException before any request is made.
        String cityCode = String.valueOf(city.id);
        String stateCode = String.valueOf(province.id);
        // The app's enums are converted by constant name, so AddressType and MarriageStatus must
        // declare the same names as PlaceType and MaritalStatus, or valueOf throws
        // IllegalArgumentException.
        CustomerRegisterAddress registerAddress = new CustomerRegisterAddress(
                AddressType.valueOf(addressType.name()),
                address,
                postalCode,
                phoneNumber,
                cityCode,
                stateCode,
                hashedAddress);
        // The photo is compressed at JPEG quality 100 and Base64-encoded with line breaks. The
        // shenasnameh serial and esl date may be null, as CertificateIssuanceStep passes them for
        // non-ETEMAD types.
        RegisterCustomerInformationRequestDto dto = new RegisterCustomerInformationRequestDto(
                authenticationReferenceToken,
                nationalCode,
                email,
                firstName,
                lastName,
                fatherName,
                MarriageStatus.valueOf(maritalStatus.name()),
                registerAddress,
                JpegImageUtils.toBase64(photo, 100),
                shenasnamehSerial,
                eslDate,
                shahabCode);
        // Responses are delivered to RegisterObserver on the main thread.
        repository.api.registerCustomerInformation(dto)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RegisterObserver(this, callback, nationalCode, phoneNumber, address, postalCode));

    }

}
