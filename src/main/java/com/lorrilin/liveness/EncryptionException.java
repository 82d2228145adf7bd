/*
 * Wraps an IOException from encryption, such as the one EccEncryptor.encrypt throws, under error
 * code 8.
 */
package com.lorrilin.liveness;

import com.ixnolin.faceet.core.business.exceptions.BaseException;

import java.io.IOException;

public final class EncryptionException extends BaseException {
    public EncryptionException(IOException exception) {
        super("Some exception happened in encrypting data", exception, 8);
    }
}
