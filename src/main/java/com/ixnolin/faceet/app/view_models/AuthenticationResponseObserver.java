/*
 * Turns the reply of an authentication HTTP call into updates on the owning
 * AuthenticationViewModel's state and result LiveData. onSubscribe marks the state as waiting for
 * the authentication result, onNext maps a successful body to a success Result or an error body to
 * a typed exception, onError reports transport failures as an HttpException, and onComplete logs
 * the elapsed time.
 */
package com.ixnolin.faceet.app.view_models;

import android.util.Log;

import com.authentication.CivilRegistryOutOfServiceException;
import com.authentication.NationalCodeSerialMismatchException;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ixnolin.faceet.business.models.network.Match2D2DResponseDto;
import com.ixnolin.faceet.core.business.exceptions.BaseException;
import com.ixnolin.faceet.core.business.exceptions.HttpException;
import com.ixnolin.faceet.core.business.exceptions.SDKFinishedException;
import com.ixnolin.faceet.core.business.models.DataWrapper;
import com.ixnolin.faceet.core.business.models.Result;
import com.ixnolin.faceet.core.business.models.State;
import com.ixnolin.faceet.core.business.models.network.ExceptionInfoDto;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.Date;

import retrofit2.Response;

public final class AuthenticationResponseObserver implements Observer<Response<Match2D2DResponseDto>> {

    public final AuthenticationViewModel viewModel;

    public AuthenticationResponseObserver(AuthenticationViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public void onSubscribe(Disposable d) {
        viewModel.state.setValue(State.RECEIVE_AUTHENTICATION_RESULT);
    }

    @Override
    public void onNext(Response<Match2D2DResponseDto> response) {
        DataWrapper<Result> dataWrapper;
        // Success needs both a 2xx status and a non-null body, so a 2xx reply with an empty body
        // falls through to the error branch.
        if (response.isSuccessful() && response.body() != null) {
            dataWrapper = DataWrapper.success(new Result(response.body().isAuthenticated(), response.body().getAuthenticationReferenceToken()));
        } else {
            // Default error, kept when there is no error body, when parsing fails, or when the
            // exception name is not one of the two recognised ones.
            BaseException baseException = new HttpException();
            if (response.errorBody() != null)
                try {
                    Gson gson = new Gson();
                    // Malformed JSON throws JsonSyntaxException, and an empty body gives a null
                    // DTO whose access throws NullPointerException; both are caught and leave the
                    // generic HttpException.
                    ExceptionInfoDto exceptionInfoDto = gson.fromJson(response.errorBody().charStream(), ExceptionInfoDto.class);
                    // The literal is on the left, so a null exception name compares false instead
                    // of throwing.
                    if ("NationalCodeAndSerialNotMatchException".equals(exceptionInfoDto.getExceptionName()))
                        baseException = new NationalCodeSerialMismatchException();
                    else if ("CivilRegistrationOutOfServiceException".equals(exceptionInfoDto.getExceptionName()))
                        baseException = new CivilRegistryOutOfServiceException();
                } catch (JsonSyntaxException | NullPointerException ignored) {
                }
            dataWrapper = DataWrapper.error(baseException);
        }
        // Each response publishes exactly one value, success or error.
        viewModel.result.setValue(dataWrapper);
    }

    @Override
    public void onError(Throwable e) {
        // No result is published for SDKFinishedException, so observers see nothing for that call.
        if (e instanceof SDKFinishedException)
            return;
        viewModel.result.setValue(DataWrapper.error(new HttpException(e)));
    }

    @Override
    public void onComplete() {
        // Reached only when the stream ends without error; the time is milliseconds since the view
        // model's tick value.
        Log.d(AuthenticationViewModel.TAG, "Authentication checking has been finished, total time: " + (new Date().getTime() - viewModel.tick) + "ms");
    }
}
