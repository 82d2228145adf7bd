/*
 * Network error for a national code that differs from the commission payer's; code -1.
 */
package com.telvotec.enrollment;

public final class NationalCodeMismatchException extends NetworkErrorException {
    public NationalCodeMismatchException() {
        super("The national code does not match the commission payer");
    }
}
