/*
 * NetworkErrorException subclass that carries only a fixed message.
 */
package com.telvotec.enrollment;

public final class CertificatePinningException extends NetworkErrorException {
    public CertificatePinningException() {
        super("Certificate pinning failure!");
    }
}
