/*
 * Signals a failed certificate pinning check, passing a fixed message and error code 14 to the
 * base exception.
 */
package com.lorrilin.liveness;

import com.ixnolin.faceet.core.business.exceptions.BaseException;

public final class CertificatePinningException extends BaseException {
    public CertificatePinningException() {
        super(
                "Certificate pinning failure!",
                14
        );
    }
}
