/*
 * Error with code 4 for a camera permission that has not been granted, marked as eligible to show
 * to the user.
 */
package com.lorrilin.liveness;

import com.ixnolin.faceet.core.business.exceptions.BaseException;

public final class CameraPermissionException extends BaseException {

    public CameraPermissionException() {
        super("Camera permission has not been granted", 4);
        eligibleToShowToUser = true;
    }
}
