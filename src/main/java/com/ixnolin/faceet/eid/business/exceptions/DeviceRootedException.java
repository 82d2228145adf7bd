/*
 * Exception with a fixed message and code 4, marked as eligible to show the user.
 */
package com.ixnolin.faceet.eid.business.exceptions;

public final class DeviceRootedException extends BaseException {

    public DeviceRootedException() {
        super("Device is rooted", 4);
        eligibleToShowToUser = true;
    }

}
