/*
 * Raised for an invalid commission token, with BaseException code 7.
 */
package com.telvotec.enrollment;

import com.ixnolin.faceet.eid.business.exceptions.BaseException;

public final class CommissionTokenException extends BaseException {
    public CommissionTokenException() {
        super("commission token is not valid", 7);
    }
}
