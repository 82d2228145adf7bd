/*
 * Base for the network-related errors here. Both constructors pass code -1 to BaseException, so
 * subclasses differ only by type and message.
 */
package com.telvotec.enrollment;

import com.ixnolin.faceet.eid.business.exceptions.BaseException;

public class NetworkErrorException extends BaseException {

    public NetworkErrorException() {
        super("Some errors happened in network connectivity", -1);
    }

    public NetworkErrorException(String message) {
        super(message, -1);
    }
}
