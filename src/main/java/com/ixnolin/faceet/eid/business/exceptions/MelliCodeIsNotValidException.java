/*
 * Exception with a fixed message and code -1; its user-visibility flag stays false.
 */
package com.ixnolin.faceet.eid.business.exceptions;

public class MelliCodeIsNotValidException extends BaseException {

    public MelliCodeIsNotValidException() {
        super("Melli code is wrong", -1);
    }

}
