/*
 * Shifts a nonzero code down by one; a zero code throws NullPointerException.
 */
package com.lorrilin.liveness;

public abstract class ErrorCodeHelper {
    public static int toZeroIndex(int code) {
        if (code != 0) {
            return code - 1;
        }
        throw null;
    }
}
