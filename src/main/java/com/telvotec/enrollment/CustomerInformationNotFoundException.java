/*
 * NetworkErrorException whose fixed message reports a wrong birthdate.
 */
package com.telvotec.enrollment;

public final class CustomerInformationNotFoundException extends NetworkErrorException {
    public CustomerInformationNotFoundException() {
        super("User Birthdate is wrong.");
    }
}
