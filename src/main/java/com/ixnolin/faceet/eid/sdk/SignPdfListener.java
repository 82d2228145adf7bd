package com.ixnolin.faceet.eid.sdk;

import com.ixnolin.faceet.eid.business.exceptions.BiometricException;
import com.ixnolin.faceet.eid.business.exceptions.KeyExpiredException;
import com.ixnolin.faceet.eid.business.exceptions.PKIException;

import java.util.List;

/**
 * Listener interface for sign operations: callbacks
 * for handling PDF signing operations and their progress.
 */
public interface SignPdfListener {

    /**
     * Called when the PDF signing process completes for all documents.
     *
     * @param result  list of the signed PDF documents
     */
    void onComplete(List<String> result);

    /**
     * Called for each intermediate result of the signing process.
     *
     * @param status  the intermediate result
     */
    void onNext(String status);

    /**
     * Called when a general PKI error occurs during signing.
     *
     * @param e the PKI exception containing error details
     */
    void onError(PKIException e);

    /**
     * Called when a biometric error occurs during signing.
     *
     * @param e the biometric exception containing error details
     */
    void onBiometricError(BiometricException e);

    /**
     * Called when the signing key has expired.
     *
     * @param e the key expired exception containing error details
     */
    void onKeyExpired(KeyExpiredException e);
}
