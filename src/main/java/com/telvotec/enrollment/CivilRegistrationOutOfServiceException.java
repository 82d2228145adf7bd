/*
 * NetworkErrorException with a fixed message saying civil registration is out of service.
 */
package com.telvotec.enrollment;

public final class CivilRegistrationOutOfServiceException extends NetworkErrorException {
    public CivilRegistrationOutOfServiceException() {
        super("Civil registration is out of service.");
    }
}
