/*
 * BaseException with code 9, raised by ErrorInterceptor for ExpiredCommissionTokenException error
 * bodies.
 */
package com.telvotec.enrollment;

import com.ixnolin.faceet.eid.business.exceptions.BaseException;

public final class CommissionTokenExpiredException extends BaseException {
    public CommissionTokenExpiredException() {
        super("commission token expired", 9);
    }
}
