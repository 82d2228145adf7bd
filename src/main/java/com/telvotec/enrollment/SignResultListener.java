package com.telvotec.enrollment;

import androidx.annotation.NonNull;

import com.ixnolin.faceet.eid.business.exceptions.KeyExpiredException;
import com.ixnolin.faceet.eid.business.exceptions.PKIException;

import java.util.List;

/**
 * Listener for a certificate store's results: the certificate request, the certificate saved, what was signed.
 **/
public abstract class SignResultListener {

    public void onCertificateSaved() {
    }

    /**
     * Only errors must be handled. Every other callback defaults to doing nothing.
     */
    public abstract void onError(@NonNull PKIException throwable);

    /**
     * Sent instead of onError when the signing key has expired.
     */
    public void onKeyExpired(@NonNull KeyExpiredException throwable) {
    }

    public void onCertificateRequest(@NonNull String csr) {
    }

    /**
     * Called once after every document in a batch has been signed.
     */
    public void onSuccessList(@NonNull List<String> files) {
    }

    /**
     * Called with each signed item as soon as it is ready, before the full list.
     */
    public void onProgress(@NonNull String signed) {
    }
}
