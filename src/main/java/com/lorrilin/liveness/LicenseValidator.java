package com.lorrilin.liveness;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a licence ({@code base64(payload) + "." + base64(signature)}, see {@link com.liveness.LicenseParser})
 * was issued by the licence issuer: its signature (ECDSA P-256 with SHA-256 over the payload) must verify
 * against the issuer's public key compiled in below.
 */
public final class LicenseValidator {

    /** The licence issuer's public key (EC P-256, X.509 SubjectPublicKeyInfo). */
    public static final String ISSUER_PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEHmL/wbxI7bEdeway5lsVHyXLrPHo9SidLSTn"
            + "cbRgO4Kk14PNIz42Sc/8n+1/xBN08/vYOToC59OCnPXtjNn/3g==";

    private LicenseValidator() {
    }

    /**
     * @return whether the licence carries a valid signature of the issuer
     * @throws PkiException if the key or the signature algorithm is not available
     */
    public static boolean isValid(String license) throws PkiException {
        if (license == null)
            return false;
        int separator = license.indexOf('.');
        if (separator <= 0 || separator == license.length() - 1)
            return false;
        byte[] payload;
        byte[] signature;
        try {
            payload = Base64.decode(license.substring(0, separator), Base64.DEFAULT);
            signature = Base64.decode(license.substring(separator + 1), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return false;
        }
        try {
            PublicKey issuerKey = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(ISSUER_PUBLIC_KEY, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(issuerKey);
            verifier.update(payload);
            return verifier.verify(signature);
        } catch (SignatureException e) {
            // not a well-formed signature
            return false;
        } catch (GeneralSecurityException e) {
            throw new PkiException(e);
        }
    }
}
