package com.telvotec.enrollment;

import android.graphics.Bitmap;

import androidx.lifecycle.MutableLiveData;

import com.ixnolin.faceet.eid.business.models.network.AddressType;
import com.ixnolin.faceet.eid.business.models.network.CustomerRegisterAddress;
import com.ixnolin.faceet.eid.business.models.network.MarriageStatus;
import com.ixnolin.faceet.eid.business.models.network.RegisterCustomerInformationRequestDto;

import io.reactivex.android.schedulers.AndroidSchedulers;

public final class RegisterRepository {
    public static final RegisterRepository instance = new RegisterRepository();

    public static RegisterRepository getInstance() {
        return instance;
    }

    public CertificateInfo pendingRequest;

    public final MutableLiveData registerResult = new MutableLiveData<>();

    public void registerCustomer(
            String firstName,
            String lastName,
            String fatherName,
            String ticket,
            Bitmap photo,
            String shenasnamehNumber,
            String shenasnamehSerial,
            String eslDate,
            String commissionToken,
            MaritalStatus maritalStatus,
            PlaceType addressType,
            BirthDate birthDate,
            BirthPlace birthPlace,
            String postalCode,
            String phoneNumber,
            String email,
            String address,
            String nationalCode,
            String caNumber,
            ResultCallback callback
    ) {

        MelliCardRepository repository = MelliCardRepository.getInstance();
        String birthDateId = String.valueOf(birthDate.id);
        String birthPlaceId = String.valueOf(birthPlace.id);
        CustomerRegisterAddress registerAddress = new CustomerRegisterAddress(
                AddressType.valueOf(addressType.name()),
                address,
                postalCode,
                phoneNumber,
                birthDateId,
                birthPlaceId,
                commissionToken);
        RegisterCustomerInformationRequestDto dto = new RegisterCustomerInformationRequestDto(
                ticket,
                nationalCode,
                email,
                firstName,
                lastName,
                fatherName,
                MarriageStatus.valueOf(maritalStatus.name()),
                registerAddress,
                ImageUtils2.toBase64(photo, 100),
                shenasnamehSerial,
                eslDate,
                caNumber);
        repository.api.registerCustomerInformation(dto)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RegisterObserver(this, callback, nationalCode, phoneNumber, address, postalCode));

    }

}
