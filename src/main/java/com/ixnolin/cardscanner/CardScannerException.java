/*
 * Runtime error for scanner setup failures; the underlying exception is attached as suppressed.
 */
package com.ixnolin.cardscanner;

public class CardScannerException extends RuntimeException {
    public CardScannerException(Throwable cause) {
        super("Card scanner unit failed to initialize");
        this.addSuppressed(cause);
    }
}
