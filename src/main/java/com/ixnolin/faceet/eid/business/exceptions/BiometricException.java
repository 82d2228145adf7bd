/*
 * Checked exception for biometric failures. The caller passes one of the four constants below as
 * the code, and BaseException.getCode() returns it. The user-visibility flag stays false.
 */
package com.ixnolin.faceet.eid.business.exceptions;

public class BiometricException extends BaseException {

    public static final int BIOMETRIC_ERROR_HW_UNAVAILABLE = 1;

    public static final int BIOMETRIC_ERROR_NONE_ENROLLED = 2;

    public static final int BIOMETRIC_ERROR_GENERAL = 3;

    public static final int BIOMETRIC_ERROR_NO_HARDWARE = 0;

    public BiometricException(String detailMessage, int code) {
        super(detailMessage, code);
    }

}
