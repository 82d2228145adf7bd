/*
 * Network error for an ID card that was not detected; it keeps the code -1 set by
 * NetworkErrorException.
 */
package com.telvotec.enrollment;

public final class CardNotDetectedException extends NetworkErrorException {
    public CardNotDetectedException() {
        super("ID card has not been detected");
    }
}
