/*
 * Network error for a failed certificate issue request; code -1.
 */
package com.telvotec.enrollment;

public final class IssueCertificateException extends NetworkErrorException {
    public IssueCertificateException() {
        super("Issue certificate failed");
    }
}
