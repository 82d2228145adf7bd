/*
 * Error with code 16 for a commission token that is not valid, marked as eligible to show to
 * users.
 */
package com.lorrilin.liveness;

import com.ixnolin.faceet.core.business.exceptions.BaseException;

public final class InvalidCommissionTokenException extends BaseException {

    public InvalidCommissionTokenException() {
        super("commission token is not valid", 16);
        eligibleToShowToUser = true;
    }
}
