/*
 * Network error for an authentication token the server reports as invalid; code -1.
 */
package com.telvotec.enrollment;

public final class InvalidAuthTokenException extends NetworkErrorException {
    public InvalidAuthTokenException() {
        super("Authentication token is invalid.");
    }
}
