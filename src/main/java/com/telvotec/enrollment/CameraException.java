/*
 * Both constructors give BaseException the code 0; the second also keeps the underlying cause.
 */
package com.telvotec.enrollment;

import com.ixnolin.faceet.eid.business.exceptions.BaseException;

public final class CameraException extends BaseException {
    public CameraException(String message) {
        super(message, 0);
    }

    public CameraException(String message, Throwable cause) {
        super(message, cause, 0);
    }
}
