/*
 * Error with code 2 carrying a face detector failure; FrameFaceDetector.onError posts it to
 * errorLiveData.
 */
package com.lorrilin.liveness;

import com.ixnolin.faceet.core.business.exceptions.BaseException;

public final class FaceDetectionException extends BaseException {

    public FaceDetectionException(String message, Throwable cause) {
        super(message, cause, 2);
    }
}
