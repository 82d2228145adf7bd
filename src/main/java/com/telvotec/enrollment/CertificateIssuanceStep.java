package com.telvotec.enrollment;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.orhanobut.hawk.Hawk;
import com.ixnolin.faceet.eid.app.activities.EIDEnrollActivity;
import com.ixnolin.faceet.eid.business.exceptions.PKIException;
import com.ixnolin.faceet.eid.business.models.CertificateType;
import com.ixnolin.faceet.eid.business.models.UserInformation;

import java.util.Objects;

public final class CertificateIssuanceStep extends SignResultListener {
    public final EnrollmentViewModel viewModel;
    public final Activity activity;
    public final String shenasnamehNumber;
    public final String shenasnamehSerial;
    public final String eslDate;
    public final PersonName personName;
    public final String ticket;
    public final String commissionToken;
    public final MaritalStatus maritalStatus;
    public final PlaceType addressType;
    public final BirthDate birthDate;
    public final BirthPlace birthPlace;
    public final String postalCode;
    public final String phoneNumber;
    public final String email;
    public final String address;
    public final String nationalCode;
    public final String caNumber;
    public final CertificateStore certificateStore;

    public CertificateIssuanceStep(EnrollmentViewModel viewModel, FragmentActivity activity,
            String shenasnamehNumber, String shenasnamehSerial, String eslDate, PersonName personName,
            String ticket, String commissionToken, MaritalStatus maritalStatus, PlaceType addressType,
            BirthDate birthDate, BirthPlace birthPlace, String postalCode, String phoneNumber,
            String email, String address, String nationalCode, String caNumber,
            CertificateStore certificateStore) {
        super();
        this.viewModel = viewModel;
        this.activity = activity;
        this.shenasnamehNumber = shenasnamehNumber;
        this.shenasnamehSerial = shenasnamehSerial;
        this.eslDate = eslDate;
        this.personName = personName;
        this.ticket = ticket;
        this.commissionToken = commissionToken;
        this.maritalStatus = maritalStatus;
        this.addressType = addressType;
        this.birthDate = birthDate;
        this.birthPlace = birthPlace;
        this.postalCode = postalCode;
        this.phoneNumber = phoneNumber;
        this.email = email;
        this.address = address;
        this.nationalCode = nationalCode;
        this.caNumber = caNumber;
        this.certificateStore = certificateStore;
    }

    @Override
    public void onStart() {

        StorageManager.getInstance(viewModel.getApplication().getApplicationContext());
        ResultState registerState = (ResultState) viewModel.registerRepository.registerResult.getValue();
        Objects.requireNonNull(registerState);
        UserInformation userInformation = (UserInformation) registerState.data;
        Hawk.put("USER_INFORMATION_KEY", userInformation);

        viewModel.enrollmentResult.postValue(new ResultState(1, null, null));
    }

    @Override
    public void onSuccess(String plain) {

        String shenasnamehNumber = null;
        String shenasnamehSeries = null;
        String eslDate = null;

        if (((EIDEnrollActivity) activity).certificateType.equals(CertificateType.ETEMAD)) {
            shenasnamehNumber = this.shenasnamehNumber;
            shenasnamehSeries = this.shenasnamehSerial;
            eslDate = this.eslDate;
        }

        viewModel.registerRepository.registerCustomer(
                personName.getFirstName(),
                personName.lastName != null ? personName.lastName : "",
                personName.fatherName != null ? personName.fatherName : "",
                ticket,
                SignatureHolder.instance.bitmap,
                shenasnamehNumber,
                shenasnamehSeries,
                eslDate,
                commissionToken,
                maritalStatus,
                addressType,
                birthDate,
                birthPlace,
                postalCode,
                phoneNumber,
                email,
                address,
                nationalCode,
                caNumber,
                new IssueCertificateCallback(this, plain)
        );
    }

    @Override
    public void onError(PKIException exception) {
        viewModel.enrollmentResult.postValue(new ResultState(3, null, exception));
    }
}
