/*
 * Request asking for a certificate. It carries a certificate signing request string and the
 * CertificateType to issue, on top of the national code and token passed to BaseRequestDto. Both
 * fields are final and set once, and Gson's default handling writes the enum by its constant name,
 * NAMAD or ETEMAD.
 */
package com.ixnolin.faceet.eid.business.models.network;

import com.telvotec.enrollment.BaseRequestDto;
import com.ixnolin.faceet.eid.business.models.CertificateType;

public final class IssueCertificateRequestDto extends BaseRequestDto {

    private final String certificateSigningRequest;
    private final CertificateType certificateType;

    public IssueCertificateRequestDto(String nationalCode, String authenticationReferenceToken,
                                      String certificateSigningRequest, CertificateType certificateType) {
        super(nationalCode, authenticationReferenceToken);
        this.certificateSigningRequest = certificateSigningRequest;
        this.certificateType = certificateType;
    }

    public String getCertificateSigningRequest() {
        return certificateSigningRequest;
    }

    public CertificateType getCertificateType() {
        return certificateType;
    }

}
