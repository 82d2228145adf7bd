package com.telvotec.enrollment;

import com.ixnolin.faceet.eid.business.exceptions.PKIException;

import java.math.BigInteger;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NamadPki extends CertificateStore {

    public NamadPki() throws PKIException {
    }

    @Override
    public final String getAlias() {
        return "TOSAN_FACEET_EID_NAMAD";
    }

    @Override
    public final BigInteger getSerialNumber(CertificateInfo certificateInfo) {
        // The serial must be decimal digits, or BigInteger throws NumberFormatException. It is the
        // Shahab code or the national code.
        return new BigInteger(certificateInfo.serialNumber);
    }

    @Override
    public final String getSignerName(CertificateInfo certificateInfo) {
        String fullName = certificateInfo.firstName + " " + certificateInfo.lastName;
        // For first name A and last name B this gives "CN=A B, O=Samplecorp, OU=OrgUnit".
        return "CN=" + fullName + ", O=Samplecorp, OU=OrgUnit";
    }

    @Override
    public final boolean hasValidCertificate() throws PKIException {
        Certificate cert = keyStoreManager.getCertificate();

        X509Certificate x509 = (X509Certificate) cert;
        try {
            // A certificate that has expired or is not yet valid gives false, not an exception.
            x509.checkValidity();
        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
            return false;
        }
        // getName() gives the RFC 2253 form, comma-separated. The pattern keeps only CN, O, C and
        // ST, and a repeated key keeps its last value.
        String issuerDn = x509.getIssuerX500Principal().getName();

        Pattern pattern = Pattern.compile("(?:^|,)\\s*(CN|O|C|ST)\\s*=\\s*([^,]+)");
        Matcher matcher = pattern.matcher(issuerDn);

        Map<String, String> dnMap = new HashMap<>();
        while (matcher.find()) {
            dnMap.put(matcher.group(1), matcher.group(2).trim());
        }

        // The certificate counts only if the issuer's C is IR (any case) and its CN contains
        // "namad" (any case).
        if (!(dnMap.containsKey("C") && dnMap.containsKey("CN"))) return false;
        if (!"IR".equalsIgnoreCase(dnMap.get("C"))) return false;
        return dnMap.get("CN").toLowerCase().contains("namad");
    }

    public static NamadPki instance;

}
