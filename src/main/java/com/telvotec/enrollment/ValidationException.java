/*
 * Validation failure with a caller-supplied message, marked fit to show the user, with 0 passed to
 * BaseException; the one-argument form has no cause.
 */
package com.telvotec.enrollment;

import com.ixnolin.faceet.eid.business.exceptions.BaseException;

public final class ValidationException extends BaseException {


    public ValidationException(String message, Exception e) {
        super(message, e, 0);
        eligibleToShowToUser = true;
    }

    public ValidationException(String message) {
        this(message, null);
    }
}
