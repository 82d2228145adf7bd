/*
 * Maps a CertificateType to a CertificateStore. The ETEMAD or NAMAD provider is created on first
 * request, and later calls return that same stored instance. Any other type, including null, ends
 * in a PKIException wrapping an IllegalStateException.
 */
package com.telvotec.enrollment;

import com.ixnolin.faceet.eid.business.exceptions.PKIException;
import com.ixnolin.faceet.eid.business.models.CertificateType;

public abstract class CertificateProviderFactory {
    public static CertificateStore create(CertificateType certificateType) throws PKIException {
        if (CertificateType.ETEMAD.equals(certificateType)) {
            if (SmartTrustPki.instance == null) {
                SmartTrustPki.instance = new SmartTrustPki();
            }
            return SmartTrustPki.instance;
        } else if (CertificateType.NAMAD.equals(certificateType)) {
            if (NamadPki.instance == null) {
                NamadPki.instance = new NamadPki();
            }
            return NamadPki.instance;
        }
        throw new PKIException(new IllegalStateException("Certificate type is invalid"));
    }
}
