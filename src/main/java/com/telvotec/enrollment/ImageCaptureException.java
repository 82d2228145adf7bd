/*
 * Image capture failure marked as fit to show the user, with 1 passed to BaseException; one
 * constructor keeps the underlying cause.
 */
package com.telvotec.enrollment;

import com.ixnolin.faceet.eid.business.exceptions.BaseException;

public final class ImageCaptureException extends BaseException {
    public ImageCaptureException(Throwable cause) {
        super("Image capture failed", cause, 1);
        eligibleToShowToUser = true;
    }

    public ImageCaptureException() {
        super("Image capture failed", 1);
        eligibleToShowToUser = true;
    }
}
