/*
 * Checked base exception that carries a numeric error code and a flag saying whether its message
 * may be shown to the user. The flag starts false; subclasses set it in their constructors.
 */
package com.ixnolin.faceet.core.business.exceptions;

public class BaseException extends Exception {

    private final int code;

    public boolean eligibleToShowToUser;

    public BaseException(String message, int code) {
        super(message);
        this.code = code;
    }

    public BaseException(String message, Throwable throwable, int code) {
        super(message, throwable);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public boolean isEligibleToShowToUser() {
        return eligibleToShowToUser;
    }

    public String getDefaultMessage() {
        return "Exception happened during checking liveness";
    }
}
