/*
 * Wraps a GeneralSecurityException raised during the PKI process, keeping it as the cause, with
 * error code 11.
 */
package com.lorrilin.liveness;

import com.ixnolin.faceet.core.business.exceptions.BaseException;

import java.security.GeneralSecurityException;

public final class PkiException extends BaseException {
    public PkiException(GeneralSecurityException cause) {
        super(
                "Exception happened in PKI process",
                cause,
                11
        );
    }
}
