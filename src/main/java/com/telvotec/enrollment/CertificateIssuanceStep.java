/*
 * Carries the enrollment form data from the point a certificate signing request exists until a
 * certificate is stored. onCertificateRequest sends the registration with that data and an
 * IssueCertificateCallback holding the CSR. Once registration succeeds, that callback requests the
 * certificate, and IssueCertificateObserver passes it to certificateStore. onCertificateSaved then
 * persists the registered UserInformation and posts code 1 to the view model's enrollmentResult,
 * while onError posts code 3. The activity must be an EIDEnrollActivity, because both this class
 * and IssueCertificateCallback read its certificateType through a cast.
 */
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
    public final String authenticationReferenceToken;
    public final String hashedAddress;
    public final MaritalStatus maritalStatus;
    public final PlaceType addressType;
    public final City city;
    public final Province province;
    public final String postalCode;
    public final String phoneNumber;
    public final String email;
    public final String address;
    public final String nationalCode;
    public final String shahabCode;
    public final CertificateStore certificateStore;

    /**
     * Takes a FragmentActivity but keeps it as a plain Activity. All values are fixed here and
     * later read through the public fields by IssueCertificateCallback and
     * IssueCertificateObserver.
     */
    public CertificateIssuanceStep(EnrollmentViewModel viewModel, FragmentActivity activity,
            String shenasnamehNumber, String shenasnamehSerial, String eslDate, PersonName personName,
            String authenticationReferenceToken, String hashedAddress, MaritalStatus maritalStatus, PlaceType addressType,
            City city, Province province, String postalCode, String phoneNumber,
            String email, String address, String nationalCode, String shahabCode,
            CertificateStore certificateStore) {
        super();
        this.viewModel = viewModel;
        this.activity = activity;
        this.shenasnamehNumber = shenasnamehNumber;
        this.shenasnamehSerial = shenasnamehSerial;
        this.eslDate = eslDate;
        this.personName = personName;
        this.authenticationReferenceToken = authenticationReferenceToken;
        this.hashedAddress = hashedAddress;
        this.maritalStatus = maritalStatus;
        this.addressType = addressType;
        this.city = city;
        this.province = province;
        this.postalCode = postalCode;
        this.phoneNumber = phoneNumber;
        this.email = email;
        this.address = address;
        this.nationalCode = nationalCode;
        this.shahabCode = shahabCode;
        this.certificateStore = certificateStore;
    }

    @Override
    public void onCertificateSaved() {

        StorageManager.getInstance(viewModel.getApplication().getApplicationContext());
        // This value is the UserInformation that RegisterObserver posted with code 1 after a
        // successful registration, which happens before the certificate is requested. If
        // registerResult was never set, requireNonNull throws NullPointerException.
        ResultState registerState = viewModel.registerRepository.registerResult.getValue();
        Objects.requireNonNull(registerState);
        UserInformation userInformation = (UserInformation) registerState.data;
        // The user is stored under a fixed Hawk key before code 1 is posted below.
        Hawk.put("USER_INFORMATION_KEY", userInformation);

        viewModel.enrollmentResult.postValue(new ResultState(1, null, null));
    }

    @Override
    public void onCertificateRequest(String csr) {

        // The locals default to null so that the shenasnameh number, series and esl date are sent
        // only for the ETEMAD certificate type; any other type registers without them.
        String shenasnamehNumber = null;
        String shenasnamehSeries = null;
        String eslDate = null;

        if (((EIDEnrollActivity) activity).certificateType.equals(CertificateType.ETEMAD)) {
            shenasnamehNumber = this.shenasnamehNumber;
            shenasnamehSeries = this.shenasnamehSerial;
            eslDate = this.eslDate;
        }

        // Registration comes first: the certificate is requested only from
        // IssueCertificateCallback.onSuccess, and a failed registration posts code 3 through its
        // onFailure. A null last or father name is sent as an empty string, while the first name
        // is passed exactly as getFirstName returns it.
        viewModel.registerRepository.registerCustomer(
                personName.getFirstName(),
                personName.lastName != null ? personName.lastName : "",
                personName.fatherName != null ? personName.fatherName : "",
                authenticationReferenceToken,
                SignatureHolder.instance.bitmap,
                shenasnamehNumber,
                shenasnamehSeries,
                eslDate,
                hashedAddress,
                maritalStatus,
                addressType,
                city,
                province,
                postalCode,
                phoneNumber,
                email,
                address,
                nationalCode,
                shahabCode,
                new IssueCertificateCallback(this, csr)
        );
    }

    @Override
    public void onError(PKIException exception) {
        // A PKI failure on the signing side ends the enrollment with code 3 carrying the
        // exception.
        viewModel.enrollmentResult.postValue(new ResultState(3, null, exception));
    }
}
