/*
 * Wraps any cause under a fixed message with code 3 and marks itself as eligible to show the user.
 */
package com.ixnolin.faceet.eid.business.exceptions;

public final class PKIException extends BaseException {

    public PKIException(Throwable throwable) {
        super("Exception happened in PKI process", throwable, 3);
        eligibleToShowToUser = true;
    }

}
