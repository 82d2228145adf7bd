/*
 * Network error for front and rear ID card sides that do not match; code -1 comes from
 * NetworkErrorException.
 */
package com.telvotec.enrollment;

public final class CardSideMismatchException extends NetworkErrorException {
    public CardSideMismatchException() {
        super("Error in matching the front and rear of ID card");
    }
}
