/*
 * Exception with code -1 whose fixed text tells the caller to call enroll() first.
 */
package com.ixnolin.faceet.eid.business.exceptions;

public class UserNotEnrolledException extends BaseException {

    public UserNotEnrolledException() {
        super("User not enroled, call enroll() first", -1);
    }

}
