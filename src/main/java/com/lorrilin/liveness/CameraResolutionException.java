/*
 * Error with code 7 that LivenessAnalyzer.checkResolution throws when a frame is below 0.3
 * megapixels; it is marked as user-visible.
 */
package com.lorrilin.liveness;

import com.ixnolin.faceet.core.business.exceptions.BaseException;

public final class CameraResolutionException extends BaseException {

    public CameraResolutionException() {
        super("Resolution of camera is lower than desired resolution", 7);
        eligibleToShowToUser = true;
    }
}
