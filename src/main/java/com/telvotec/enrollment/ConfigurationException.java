/*
 * Raised when configuration is missing or invalid, with BaseException code 2.
 */
package com.telvotec.enrollment;

import com.ixnolin.faceet.eid.business.exceptions.BaseException;

public final class ConfigurationException extends BaseException {

    public ConfigurationException() {
        super("Configuration does not set or is invalid", 2);
        // Set after super, marking this error as one eligible to be shown to the user.
        eligibleToShowToUser = true;
    }
}
