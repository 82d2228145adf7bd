/*
 * Root checked exception for this layer. Each instance carries the numeric code given to its
 * constructor and a public flag, false unless a subclass sets it, that tells callers whether the
 * message may be shown to the user.
 */
package com.ixnolin.faceet.eid.business.exceptions;

public class BaseException extends Exception {

    public boolean eligibleToShowToUser;
    private final int code;

    public BaseException(String detailMessage, int code) {
        super(detailMessage);
        this.code = code;
    }

    public BaseException(String detailMessage, Throwable throwable, int code) {
        super(detailMessage, throwable);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns the same fixed text for every instance, whatever detail message went to the
     * constructor.
     */
    public String getDefaultMessage() {
        return "Exception happened during process";
    }

    public boolean isEligibleToShowToUser() {
        return eligibleToShowToUser;
    }

}
