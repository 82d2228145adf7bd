package com.ixnolin.faceet.core.business.exceptions;

import java.io.IOException;

/**
 * thrown when SDK was finished with a fatal error
 */
final public class SDKFinishedException extends IOException {
    /**
     * Being an IOException, it can be thrown from an OkHttp interceptor and surfaces as a failed
     * call.
     */
    public SDKFinishedException() {
        super("SDK closed with error");
    }
}
