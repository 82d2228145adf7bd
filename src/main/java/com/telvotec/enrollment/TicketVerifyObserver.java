/*
 * RxJava observer that turns a ticket-verification call into ResultState values on the view
 * model's ticketState. It posts loading on subscribe, then success when the call returns a body.
 * Failures default to NetworkErrorException, and two error-body exception names map to specific
 * exceptions. SdkClosedException is dropped because ErrorInterceptor has already reported that
 * error.
 */
package com.telvotec.enrollment;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ixnolin.faceet.eid.business.models.network.ExceptionInfoDto;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import retrofit2.Response;

public final class TicketVerifyObserver implements Observer<Response<?>> {
	public final TicketViewModel viewModel;

	public TicketVerifyObserver(TicketViewModel viewModel) {
        this.viewModel = viewModel;
    }

	@Override
	public final void onSubscribe(Disposable disposable) {
		viewModel.ticketState.postValue(new ResultState(2, null, null));
    }

	@Override
	public final void onNext(Response<?> response) {
		ResultState result;
		// A 2xx response with no body counts as a failure.
		if (response.isSuccessful() && response.body() != null) {
			result = new ResultState(1, null, null);
        } else {
			NetworkErrorException exception = new NetworkErrorException();
            // InvalidTicketException and ShahkarMatchException are the only names mapped. An error
            // body that does not parse, or parses to null, keeps the default
            // NetworkErrorException.
            if (response.errorBody() != null) {
                try {
                    ExceptionInfoDto errorResponse = new Gson().fromJson(response.errorBody().charStream(), ExceptionInfoDto.class);
                    if ("InvalidTicketException".equals(errorResponse.getExceptionName())) {
                        exception = new InvalidTicketException();
                    } else if ("ShahkarMatchException".equals(errorResponse.getExceptionName())) {
						exception = new NationalCodePhoneMismatchException();
                    }
                } catch (JsonSyntaxException | NullPointerException ignored) {
                }
            }
			result = new ResultState(3, null, exception);
        }
		// Both branches end in this single post, so each response yields exactly one final state.
		viewModel.ticketState.postValue(result);
    }

	@Override
	public final void onError(Throwable e) {
		// Skipped because ErrorInterceptor already passed this error to ErrorHandler. Any other
		// error posts a generic failure.
		if (e instanceof SdkClosedException)
			return;
		viewModel.ticketState.postValue(new ResultState(3, null, new NetworkErrorException()));
    }

    @Override
    public final void onComplete() {
    }
}
