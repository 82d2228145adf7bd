/*
 * Continues enrollment after registration. On success it sends the owner's national code,
 * authentication token, the CSR and the activity's certificate type to the certificate-issue
 * endpoint, and IssueCertificateObserver handles the reply on the main thread. On failure it ends
 * the enrollment by posting code 3 with the registration error to the owner's enrollmentResult.
 */
package com.telvotec.enrollment;

import com.ixnolin.faceet.eid.app.activities.EIDEnrollActivity;
import com.ixnolin.faceet.eid.business.models.CertificateType;
import com.ixnolin.faceet.eid.business.models.network.IssueCertificateRequestDto;

import io.reactivex.android.schedulers.AndroidSchedulers;

public final class IssueCertificateCallback implements ResultCallback {
    public final CertificateIssuanceStep owner;
    public final String csr;

    public IssueCertificateCallback(CertificateIssuanceStep owner, String csr) {
        this.owner = owner;
        this.csr = csr;
    }

    @Override
    public void onFailure(NetworkErrorException exception) {
        owner.viewModel.enrollmentResult.postValue(new ResultState(3, null, exception));
    }

    @Override
    public void onSuccess() {
        MelliCardRepository repository = MelliCardRepository.getInstance();
        // The type is read at the moment of the request, so whatever the activity holds now is
        // sent. The activity is cast to EIDEnrollActivity as in CertificateIssuanceStep.
        CertificateType certificateType = ((EIDEnrollActivity) owner.activity).certificateType;
        repository.api.issueCertificate(new IssueCertificateRequestDto(owner.nationalCode,
                        owner.authenticationReferenceToken,
                        csr,
                        certificateType))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new IssueCertificateObserver(this));
    }
}
