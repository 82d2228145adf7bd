/*
 * Exception with code -1 whose fixed text tells the caller to call logout() first.
 */
package com.ixnolin.faceet.eid.business.exceptions;

public final class UserAlreadyExistsException extends BaseException {

    public UserAlreadyExistsException() {
        super("User already exists, call logout() first", -1);
    }

}
