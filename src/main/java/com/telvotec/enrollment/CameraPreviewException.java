/*
 * Gives BaseException the code 1, unlike CameraException's 0, and no cause.
 */
package com.telvotec.enrollment;

import com.ixnolin.faceet.eid.business.exceptions.BaseException;

public final class CameraPreviewException extends BaseException {
    public CameraPreviewException(String message) {
        super(message, 1);
    }
}
