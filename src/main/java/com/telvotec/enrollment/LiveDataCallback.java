/*
 * Forwards a registration outcome straight to the view model's enrollmentResult: code 1 on
 * success, or code 3 with the exception on failure, with no certificate step in between.
 */
package com.telvotec.enrollment;

public final class LiveDataCallback implements ResultCallback {
    public final EnrollmentViewModel viewModel;

    public LiveDataCallback(EnrollmentViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public void onFailure(NetworkErrorException exception) {
        viewModel.enrollmentResult.postValue(new ResultState(3, null, exception));
    }

    @Override
    public void onSuccess() {

        viewModel.enrollmentResult.postValue(new ResultState(1, null, null));

    }
}
