/*
 * RxJava observer that turns a ticket-generation call into ResultState values on the view model's
 * generateTicketResult. It posts loading on subscribe, then either success or failure. Success
 * also restarts the view model's SecondsCountdownTimer. Both postValue calls can run off the main
 * thread. Posted values may coalesce, so observers can miss the loading state.
 */
package com.telvotec.enrollment;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ixnolin.faceet.eid.business.models.network.ExceptionInfoDto;
import com.ixnolin.faceet.eid.business.models.network.GenerateTicketResponseDto;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import retrofit2.Response;

public final class GenerateTicketObserver implements Observer<Response<GenerateTicketResponseDto>> {
	public final TicketViewModel viewModel;

    public GenerateTicketObserver(TicketViewModel viewModel) {
        this.viewModel = viewModel;
    }

	@Override
	public final void onSubscribe(Disposable disposable) {
		// Code 2 is posted before any response arrives.
		viewModel.generateTicketResult.postValue(new ResultState(2, null, null));
    }

	@Override
	public final void onNext(Response<GenerateTicketResponseDto> response) {
		if (response.isSuccessful() && response.body() != null) {
            long remainingTimeUntilExpiration = response.body().getRemainingTimeUntilExpiration();
			// The remaining time is boxed into ResultState.data for observers, and the same value
			// seeds the timer.
			viewModel.generateTicketResult.postValue(new ResultState(1, remainingTimeUntilExpiration, null));
            // Any earlier timer is cancelled so only one countdown updates the view model.
            if (viewModel.countDownTimer != null)
                viewModel.countDownTimer.cancel();
			viewModel.countDownTimer = new SecondsCountdownTimer(viewModel, remainingTimeUntilExpiration);
            viewModel.countDownTimer.start();
        } else {
			NetworkErrorException exception = new NetworkErrorException();
            // Failures default to NetworkErrorException. Only the name
            // InvalidNationalCodeException becomes NationalCodeMismatchException. The
            // NullPointerException catch covers an error body that parses to null.
            if (response.errorBody() != null) {
                try {
                    ExceptionInfoDto errorResponse = new Gson().fromJson(response.errorBody().charStream(), ExceptionInfoDto.class);
                    if ("InvalidNationalCodeException".equals(errorResponse.getExceptionName()))
                        exception = new NationalCodeMismatchException();
                } catch (JsonSyntaxException | NullPointerException ignored) {

                }
            }
			viewModel.generateTicketResult.postValue(new ResultState(3, null, exception));
        }
    }

	@Override
	public final void onError(Throwable e) {
		// This exception is thrown by ErrorInterceptor after the error has already gone to
		// ErrorHandler, so nothing is posted.
		if (e instanceof SdkClosedException)
			return;
		viewModel.generateTicketResult.postValue(new ResultState(3, null, new NetworkErrorException()));
    }

    @Override
    public final void onComplete() {
    }
}
