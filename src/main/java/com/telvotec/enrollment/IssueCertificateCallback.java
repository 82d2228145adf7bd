package com.telvotec.enrollment;

import com.ixnolin.faceet.eid.app.activities.EIDEnrollActivity;
import com.ixnolin.faceet.eid.business.models.CertificateType;
import com.ixnolin.faceet.eid.business.models.network.IssueCertificateRequestDto;

import io.reactivex.android.schedulers.AndroidSchedulers;

public final class IssueCertificateCallback implements ResultCallback {
    public final CertificateIssuanceStep owner;
    public final String ticket;

    public IssueCertificateCallback(CertificateIssuanceStep owner, String ticket) {
        this.owner = owner;
        this.ticket = ticket;
    }

    @Override
    public void onFailure(NetworkErrorException exception) {
        owner.viewModel.enrollmentResult.postValue(new ResultState(3, null, exception));
    }

    @Override
    public void onSuccess() {
        MelliCardRepository repository = MelliCardRepository.getInstance();
        String firstName = owner.personName.getFirstName();
        CertificateType certificateType = ((EIDEnrollActivity) owner.activity).certificateType;
        repository.api.issueCertificate(new IssueCertificateRequestDto(owner.nationalCode,
                        owner.ticket,
                        ticket,
                        certificateType))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new IssueCertificateObserver(this));
    }
}
