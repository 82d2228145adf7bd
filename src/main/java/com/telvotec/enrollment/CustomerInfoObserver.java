/*
 * Turns a customer-information response into foreignNameResult states on the view model.
 * Subscription posts code 2. A successful response with a body posts code 1 with a ForeignName
 * built from the three foreign name fields. Any other response posts code 3 with an exception
 * chosen from the error body's exceptionName. Transport errors post code 3 with a generic
 * NetworkErrorException, unless the error is an SdkClosedException, which leaves the state
 * untouched.
 */
package com.telvotec.enrollment;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ixnolin.faceet.eid.business.models.network.ExceptionInfoDto;
import com.ixnolin.faceet.eid.business.models.network.GetCustomerInformationResponseDto;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import retrofit2.Response;

public final class CustomerInfoObserver implements Observer<Response<GetCustomerInformationResponseDto>> {

    public final EnrollmentViewModel viewModel;

    public CustomerInfoObserver(EnrollmentViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public void onSubscribe(Disposable d) {
        // setValue, unlike postValue, must run on the main thread, so subscription has to happen
        // there; the value is applied at once rather than queued.
        viewModel.foreignNameResult.setValue(new ResultState(2, null, null));

    }

    @Override
    public void onNext(Response<GetCustomerInformationResponseDto> response) {

        if (response.isSuccessful() && response.body() != null) {
            viewModel.foreignNameResult.postValue(new ResultState(1, new ForeignName(response.body().getForeignFirstName()
                    , response.body().getForeignLastName(),
                    response.body().getForeignFatherName()), null));

        } else {
            // The exception stays generic in four cases: there is no error body, the JSON is
            // malformed, Gson yields null for an empty body (caught as NullPointerException), or
            // the name is not one of the two mapped ones.
            NetworkErrorException exception = new NetworkErrorException();

            if (response.errorBody() != null) {
                try {
                    ExceptionInfoDto dto = new Gson()
                            .fromJson(response.errorBody().charStream(), ExceptionInfoDto.class);

                    if ("FaceetIoValidationException".equals(dto.getExceptionName())) {
                        exception = new DataInvalidException();
                    } else if ("DeceasedPersonException".equals(dto.getExceptionName())) {
                        exception = new PersonDeadException();
                    }

                } catch (JsonSyntaxException | NullPointerException ignored) {
                }
            }
            viewModel.foreignNameResult.postValue(new ResultState(3, null, exception));
        }
    }

    @Override
    public void onError(Throwable e) {

        // No state is posted in this case, so observers keep whatever value was last set.
        if (e instanceof SdkClosedException)
            return;
        viewModel.foreignNameResult.postValue(new ResultState(3, null, new NetworkErrorException()));

    }

    @Override
    public void onComplete() {

    }
}
