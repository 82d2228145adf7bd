/*
 * Error with code 10 for a configuration that is missing or invalid; it is not marked
 * user-visible.
 */
package com.lorrilin.liveness;

import com.ixnolin.faceet.core.business.exceptions.BaseException;

public final class InvalidConfigurationException extends BaseException {

    public InvalidConfigurationException() {
        super("Configuration does not set or is invalid", 10);
    }
}
