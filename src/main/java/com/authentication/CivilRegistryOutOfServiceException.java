/*
 * BaseException with a fixed message and code 15 that sets eligibleToShowToUser to true.
 */
package com.authentication;

import com.ixnolin.faceet.core.business.exceptions.BaseException;

public final class CivilRegistryOutOfServiceException extends BaseException {
    public CivilRegistryOutOfServiceException() {
        super("Civil registration is out of service.", 15);
        eligibleToShowToUser = true;
    }
}
