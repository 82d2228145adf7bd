/*
 * Success-or-failure callback used by the registration flow; its implementations here either post
 * to enrollmentResult or start certificate issue.
 */
package com.telvotec.enrollment;

public interface ResultCallback {

    public void onSuccess();

    public void onFailure(NetworkErrorException exception);

}
