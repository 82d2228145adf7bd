/*
 * Callback that receives a BaseException; MelliCardRepository hands it to ErrorInterceptor.
 */
package com.telvotec.enrollment;

import com.ixnolin.faceet.eid.business.exceptions.BaseException;

public interface ErrorHandler {
    void handle(BaseException exception);
}
