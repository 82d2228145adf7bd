/*
 * Marks the exception as user-visible only when errorCode equals ErrorCodes.toZeroIndex(2), which
 * is 1.
 */
package com.lorrilin.liveness;

import com.ixnolin.faceet.core.business.exceptions.BaseException;

public final class UserVisibleException extends BaseException {
    public UserVisibleException(String message, Exception exception, int errorCode) {
        super(message, exception, errorCode);
        if (errorCode == ErrorCodes.toZeroIndex(2)) {
            eligibleToShowToUser = true;
        }
    }
}
