/*
 * Immutable pair of a liveness outcome flag and its token, exposed both as public final fields and
 * through getters.
 */
package com.ixnolin.faceet.core.business.models;

/**
 * Represent result of liveness check
 */
public final class Result {
    public final boolean result;
    public final String token;

    public Result(boolean result, String token) {
        this.result = result;
        this.token = token;
    }

    public boolean getResult() {
        return result;
    }

    public String getToken() {
        return token;
    }
}
