/*
 * Rooted-device error with code 12, marked as showable to the user.
 */
package com.ixnolin.faceet.core.business.exceptions;

final public class DeviceRootedException extends com.ixnolin.faceet.core.business.exceptions.BaseException {
    public DeviceRootedException() {
        super("Device is rooted", 12);
        this.eligibleToShowToUser = true;
    }
}
