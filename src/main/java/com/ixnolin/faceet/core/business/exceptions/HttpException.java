/*
 * Network-connectivity error with code 6. Only the constructor that wraps a cause marks it
 * showable to the user.
 */
package com.ixnolin.faceet.core.business.exceptions;

final public class HttpException extends BaseException {

    public HttpException() {
        super("Some errors happened in network connectivity", 6);
    }

    public HttpException(Throwable throwable) {
        super("Some errors happened in network connectivity", throwable, 6);
        this.eligibleToShowToUser = true;
    }
}
