/*
 * Immutable result posted to LiveData by the ticket observers, pairing a status code with optional
 * data or an error.
 */
package com.telvotec.enrollment;

import com.ixnolin.faceet.eid.business.exceptions.BaseException;

public final class ResultState {
    // 1 = succeeded, 2 = loading, 3 = failed
    public final int code;
    /**
     * In the shown observers this holds the remaining ticket time on success and null otherwise.
     */
    public final Object data;
    /**
     * This is set only together with code 3 in the shown observers.
     */
    public final BaseException error;

    public ResultState(int code, Object data, BaseException error) {
        this.code = code;
        this.data = data;
        this.error = error;
    }
}
