package com.ixnolin.faceet.core.business.helpers.network;

import com.lorrilin.liveness.CommissionTokenExpiredException;
import com.lorrilin.liveness.DuplicateStepException;
import com.lorrilin.liveness.InvalidCommissionTokenException;
import com.google.gson.Gson;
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
            ExceptionInfoDto info = new Gson().fromJson(response.peekBody(2048).charStream(), ExceptionInfoDto.class);
            if ("DuplicateStepForCommissionException".equals(info.getExceptionName())) {
                baseException = new DuplicateStepException();
            } else if ("InvalidCommissionTokenException".equals(info.getExceptionName())) {
                baseException = new InvalidCommissionTokenException();
            } else if ("ExpiredCommissionTokenException".equals(info.getExceptionName())) {
                baseException = new CommissionTokenExpiredException();
            }
            if (baseException != null && this.listener != null) {
                listener.onError(baseException);
                throw new SDKFinishedException();
            }
        }
        return response;
    }
}
