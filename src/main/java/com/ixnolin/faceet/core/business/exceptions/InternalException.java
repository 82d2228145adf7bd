/*
 * Unknown-error exception with code 9, marked showable to the user when constructed.
 */
package com.ixnolin.faceet.core.business.exceptions;

final public class InternalException extends BaseException {

    public InternalException() {
        super("Some unknown errors happened", 9);
        eligibleToShowToUser = true;
    }
}
