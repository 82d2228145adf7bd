/*
 * Turns a postal-code lookup response into postalAddressResult states on the view model. It posts
 * code 2 on subscribe. On success it posts code 1 with a PostalAddress holding the address, its
 * editable flag and the hashed address; otherwise it posts code 3 with an exception. Only
 * FaceetIoValidationException in the error body maps to a specific error, DataInvalidException;
 * every other failure stays a generic NetworkErrorException. An SdkClosedException from the stream
 * posts nothing.
 */
package com.telvotec.enrollment;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ixnolin.faceet.eid.business.models.network.ExceptionInfoDto;
import com.ixnolin.faceet.eid.business.models.network.GetAddressByPostalCodeResponseDto;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import retrofit2.Response;

public final class PostalCodeObserver implements Observer<Response<GetAddressByPostalCodeResponseDto>> {

    public final EnrollmentViewModel viewModel;

    public PostalCodeObserver(EnrollmentViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public void onSubscribe(Disposable d) {
        // setValue must be called on the main thread, so the lookup has to be subscribed from
        // there.
        viewModel.postalAddressResult.setValue(new ResultState(2, null, null));

    }

    @Override
    public void onNext(Response<GetAddressByPostalCodeResponseDto> response) {

        if (response.isSuccessful() && response.body() != null) {
            viewModel.postalAddressResult.postValue(new ResultState(1, new PostalAddress(response.body().getAddress()
                    , response.body().isAddressEditable()
                    , response.body().getHashedAddress()), null));

        } else {
            // Stays generic when the error body is absent, malformed or empty. For an empty body
            // Gson returns null, and the resulting NullPointerException is swallowed.
            NetworkErrorException exception = new NetworkErrorException();

            if (response.errorBody() != null) {
                try {
                    ExceptionInfoDto dto = new Gson()
                            .fromJson(response.errorBody().charStream(), ExceptionInfoDto.class);

                    if ("FaceetIoValidationException".equals(dto.getExceptionName())) {
                        exception = new DataInvalidException();
                    }

                } catch (JsonSyntaxException | NullPointerException ignored) {
                }
            }
            viewModel.postalAddressResult.postValue(new ResultState(3, null, exception));
        }
    }

    @Override
    public void onError(Throwable e) {

        // Returns without posting, so postalAddressResult keeps its last value.
        if (e instanceof SdkClosedException)
            return;
        viewModel.postalAddressResult.postValue(new ResultState(3, null, new NetworkErrorException()));

    }

    @Override
    public void onComplete() {

    }
}
