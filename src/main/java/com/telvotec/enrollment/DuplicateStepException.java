/*
 * BaseException with code 8, raised by ErrorInterceptor for DuplicateStepForCommissionException
 * error bodies.
 */
package com.telvotec.enrollment;

import com.ixnolin.faceet.eid.business.exceptions.BaseException;

public final class DuplicateStepException extends BaseException {
    public DuplicateStepException() {
		super("duplicate step for commission reached", 8);
    }
}
