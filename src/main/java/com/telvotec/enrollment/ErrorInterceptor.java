/*
 * OkHttp interceptor that turns three named server errors into BaseExceptions and hands them to
 * the ErrorHandler. For a non-2xx response it parses the error body as an ExceptionInfoDto and
 * matches its exception name. A match ends the call with SdkClosedException, which the ticket
 * observers silently drop. Any other failure, or a missing handler, passes through unchanged for
 * the observers to map.
 */
package com.telvotec.enrollment;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.ixnolin.faceet.eid.business.exceptions.BaseException;
import com.ixnolin.faceet.eid.business.models.network.ExceptionInfoDto;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public final class ErrorInterceptor implements Interceptor {
	public final ErrorHandler errorHandler;

	public ErrorInterceptor(ErrorHandler errorHandler) {
		this.errorHandler = errorHandler;
	}

	@Override
	public final Response intercept(Interceptor.Chain chain) throws IOException {
		Response response = chain.proceed(chain.request());
		if (!response.isSuccessful()) {
			ExceptionInfoDto errorResponse = null;
			try {
				// peekBody leaves the real body unread, so downstream code can still read
				// errorBody. A body longer than 2048 bytes is cut off and fails to parse, so it
				// passes through unmapped.
				errorResponse = new Gson().fromJson(response.peekBody(2048L).charStream(), ExceptionInfoDto.class);
			} catch (JsonParseException ignored) {
				// not a JSON error (a gateway's page): the response goes on as it is
			}
			String exceptionName = errorResponse != null ? errorResponse.getExceptionName() : null;
			BaseException exception = null;
			if ("DuplicateStepForCommissionException".equals(exceptionName)) {
				exception = new DuplicateStepException();
			} else if ("InvalidCommissionTokenException".equals(exceptionName)) {
				exception = new CommissionTokenException();
			} else if ("ExpiredCommissionTokenException".equals(exceptionName)) {
				exception = new CommissionTokenExpiredException();
			}
			// The response is closed before throwing because no caller will receive it.
			// SdkClosedException extends IOException, which intercept is allowed to throw.
			if (exception != null && errorHandler != null) {
				errorHandler.handle(exception);
				response.close();
				throw new SdkClosedException();
			}
		}
		return response;
	}
}
