/*
 * IOException that ErrorInterceptor throws once ErrorHandler has taken the error, and that
 * observers ignore in onError.
 */
package com.telvotec.enrollment;

import java.io.IOException;

public final class SdkClosedException extends IOException {
    public SdkClosedException() {
        super("SDK closed with error");
    }
}
