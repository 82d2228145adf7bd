/*
 * Error with code 17 for a commission step that was reached twice, marked as eligible to show to
 * users.
 */
package com.lorrilin.liveness;

import com.ixnolin.faceet.core.business.exceptions.BaseException;

public final class DuplicateStepException extends BaseException {

    public DuplicateStepException() {
        super("duplicate step for commission reached", 17);
        eligibleToShowToUser = true;
    }
}
