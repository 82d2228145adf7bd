/*
 * Builds a PKCS#10 certificate request for a key pair, with the subject parsed from the given
 * X.500 name string. The request carries the pair's public key and is signed through
 * PrivateKeySigner with its private key. An extension-request attribute adds a critical
 * basic-constraints extension with cA set to true. An IllegalArgumentException, such as one from a
 * malformed subject name, becomes a PKIException, while IOException passes through.
 */
package com.telvotec.enrollment;

import com.ixnolin.faceet.eid.business.exceptions.PKIException;

import java.io.IOException;
import java.security.KeyPair;

import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.ExtensionsGenerator;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public abstract class CsrGenerator {
    public static PKCS10CertificationRequest createCsr(KeyPair keyPair, String subjectName) throws PKIException, IOException {
        try {
            PrivateKeySigner signer = new PrivateKeySigner(keyPair.getPrivate());

            PKCS10CertificationRequestBuilder p10Builder = new JcaPKCS10CertificationRequestBuilder(
                    new X500Name(subjectName), keyPair.getPublic());

            ExtensionsGenerator extGen = new ExtensionsGenerator();
            extGen.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));

            p10Builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extGen.generate());

            return p10Builder.build(signer);
        } catch (IllegalArgumentException e) {
            throw new PKIException(e);
        }
    }
}
