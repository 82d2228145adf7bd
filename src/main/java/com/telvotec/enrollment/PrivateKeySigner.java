/*
 * Implements spongycastle's ContentSigner. The request builder writes the bytes to be signed into
 * getOutputStream, then calls getSignature, which signs everything buffered so far with the
 * private key. getAlgorithmIdentifier reports the matching identifier for the request.
 */
package com.telvotec.enrollment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;

import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.spongycastle.operator.RuntimeOperatorException;

/**
 * Signs the certificate request with the key store's private key (SHA256WithRSA).
 */
public final class PrivateKeySigner implements ContentSigner {
    public static final String ALGORITHM = "SHA256WithRSA";

    public final PrivateKey privateKey;
    /**
     * Never reset, so one instance should sign one request; a second would sign both requests'
     * bytes together.
     */
    public final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

    public PrivateKeySigner(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return new DefaultSignatureAlgorithmIdentifierFinder().find(ALGORITHM);
    }

    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public byte[] getSignature() {
        try {
            Signature signature = Signature.getInstance(ALGORITHM);
            signature.initSign(privateKey);
            signature.update(outputStream.toByteArray());
            return signature.sign();
        } catch (GeneralSecurityException e) {
            // Checked security errors become a RuntimeOperatorException because getSignature
            // cannot declare them.
            throw new RuntimeOperatorException("Cannot sign the certificate request: " + e.getMessage(), e);
        }
    }
}
