/*
 * Response holding the issued certificate as a string, readable only.
 */
package com.ixnolin.faceet.eid.business.models.network;

public final class IssueCertificateResponseDto {

    private String certificate;

    public String getCertificate() {
        return certificate;
    }
}
