/*
 * Delegates to ErrorCodeHelper, so 3 gives 2 and 0 throws NullPointerException.
 */
package com.lorrilin.liveness;

public abstract class ErrorCodes {
    public static final int toZeroIndex(int code) {
        return ErrorCodeHelper.toZeroIndex(code);
    }
}
