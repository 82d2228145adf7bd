package com.ixnolin.faceet.eid.sdk;

import com.ixnolin.faceet.eid.business.exceptions.BiometricException;
import com.ixnolin.faceet.eid.business.exceptions.KeyExpiredException;
import com.ixnolin.faceet.eid.business.exceptions.PKIException;
import com.ixnolin.faceet.eid.business.models.SignResult;

/**
 * Listener interface for SDK sign operations: callbacks
 * for handling various signing operation results and error scenarios.
 */
public interface SignListener {

    /**
     * Called when text signing operation completes successfully.
     *
     * @param result the signing result containing the signed data
     */
    void onSignedText(SignResult result);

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
