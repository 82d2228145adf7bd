/*
 * Error with code 18 for an expired commission token, marked as eligible to show to the user.
 */
package com.lorrilin.liveness;

import com.ixnolin.faceet.core.business.exceptions.BaseException;

public final class CommissionTokenExpiredException extends BaseException {

    public CommissionTokenExpiredException() {
        super("commission token expired", 18);
        eligibleToShowToUser = true;
    }
}
