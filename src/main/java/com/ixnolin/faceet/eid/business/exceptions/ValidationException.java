/*
 * Carries a message supplied by the caller, uses code 6 and is marked as eligible to show the
 * user.
 */
package com.ixnolin.faceet.eid.business.exceptions;

public class ValidationException extends BaseException {

    public ValidationException(String message) {
        super(message, 6);
        eligibleToShowToUser = true;
    }

}
