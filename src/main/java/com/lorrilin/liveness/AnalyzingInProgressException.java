/*
 * Error with code 3 whose message says analysis is already in progress; it is not marked as
 * user-visible.
 */
package com.lorrilin.liveness;

import com.ixnolin.faceet.core.business.exceptions.BaseException;

public final class AnalyzingInProgressException extends BaseException {
    public AnalyzingInProgressException() {
        super("Analyzing is already in progress", 3);
    }
}
