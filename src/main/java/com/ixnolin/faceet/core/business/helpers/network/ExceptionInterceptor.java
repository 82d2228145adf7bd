/*
 * OkHttp interceptor that inspects every unsuccessful response, peeking up to 2048 bytes of its
 * body as a JSON error object. Three known server exception names map to SDK exceptions. On a
 * match with a listener present, the listener is told, the response is closed and the call fails
 * with SDKFinishedException. Every other response passes through unchanged, unmatched errors
 * included.
 */
package com.ixnolin.faceet.core.business.helpers.network;

import com.lorrilin.liveness.CommissionTokenExpiredException;
import com.lorrilin.liveness.DuplicateStepException;
import com.lorrilin.liveness.InvalidCommissionTokenException;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.ixnolin.faceet.core.business.exceptions.BaseException;
import com.ixnolin.faceet.core.business.exceptions.SDKFinishedException;
import com.ixnolin.faceet.core.business.models.network.ExceptionInfoDto;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class ExceptionInterceptor implements Interceptor {

    public final RequestFactory.ErrorListener listener;

    public ExceptionInterceptor(RequestFactory.ErrorListener listener) {
        this.listener = listener;
    }

    @Override
    public final Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        if (!response.isSuccessful()) {
            BaseException baseException = null;
            ExceptionInfoDto info = null;
            try {
                // peekBody reads a copy, so the body stays readable further down the chain. A body
                // over 2048 bytes is cut short and may fail to parse. An empty body makes fromJson
                // return null, which the next line handles.
                info = new Gson().fromJson(response.peekBody(2048).charStream(), ExceptionInfoDto.class);
            } catch (JsonParseException ignored) {
                // not a JSON error (a gateway's page): the response goes on as it is
            }
            String exceptionName = info != null ? info.getExceptionName() : null;
            if ("DuplicateStepForCommissionException".equals(exceptionName)) {
                baseException = new DuplicateStepException();
            } else if ("InvalidCommissionTokenException".equals(exceptionName)) {
                baseException = new InvalidCommissionTokenException();
            } else if ("ExpiredCommissionTokenException".equals(exceptionName)) {
                baseException = new CommissionTokenExpiredException();
            }
            // With no listener, the mapped exception is dropped and the error response is returned
            // as usual.
            if (baseException != null && this.listener != null) {
                listener.onError(baseException);
                response.close();
                // SDKFinishedException is an IOException, which intercept is allowed to throw, so
                // the request fails with it.
                throw new SDKFinishedException();
            }
        }
        return response;
    }
}
