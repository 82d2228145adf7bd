/*
 * Exception with a fixed message and code 5, left not eligible to show the user.
 */
package com.ixnolin.faceet.eid.business.exceptions;

public final class KeyExpiredException extends BaseException {

    public KeyExpiredException() {
        super("Key expired", 5);
    }

}
