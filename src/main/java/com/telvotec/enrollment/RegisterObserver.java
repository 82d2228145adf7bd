/*
 * Reports the outcome of a customer registration request in two ways: by posting states to the
 * repository's registerResult and, when a callback is given, by calling it. It posts code 2 on
 * subscribe, code 1 with a UserInformation on success, and code 3 with a mapped exception on
 * failure. Each path that reports posts its state before calling back. The UserInformation is
 * built from values the caller sent, not from the response body, which is only checked for
 * presence.
 */
package com.telvotec.enrollment;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ixnolin.faceet.eid.business.models.UserInformation;
import com.ixnolin.faceet.eid.business.models.network.ExceptionInfoDto;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import retrofit2.Response;

public final class RegisterObserver implements Observer<Response<?>> {
    public final ResultCallback callback;
    public final RegisterRepository owner;
    /**
     * These request values are kept so the success state can describe the registered user without
     * parsing the response.
     */
    public final String address;
    public final String nationalCode;
    public final String phoneNumber;
    public final String postalCode;

    public RegisterObserver(RegisterRepository repository, ResultCallback callback
            , String nationalCode, String phoneNumber, String address, String postalCode) {
        this.callback = callback;
        this.owner = repository;
        this.address = address;
        this.nationalCode = nationalCode;
        this.phoneNumber = phoneNumber;
        this.postalCode = postalCode;
    }

    @Override
    public void onSubscribe(Disposable d) {
        // postValue queues the state to the main thread, so it arrives after this call returns.
        owner.registerResult.postValue(new ResultState(2, null, null));

    }

    @Override
    public void onNext(Response<?> response) {

        if (response.isSuccessful() && response.body() != null) {

            // Adds UserInfoProvider's uuid. CertificateIssuanceStep later stores this object with
            // Hawk.
            UserInformation information = new UserInformation(
                    nationalCode
                    , phoneNumber
                    , address
                    , postalCode
                    , UserInfoProvider.getInstance().uuid);

            owner.registerResult.postValue(new ResultState(1, information, null));

            // The callback runs only after code 1 is queued, and it may be null when the caller
            // only watches registerResult. IssueCertificateCallback uses this call to start the
            // certificate request.
            if(callback != null)
                callback.onSuccess();

        } else {
            // Stays generic unless the error body names one of four mapped exceptions. A missing,
            // malformed or empty body (Gson returns null, caught as NullPointerException) keeps it
            // generic.
            NetworkErrorException exception = new NetworkErrorException();

            if (response.errorBody() != null) {
                try {
                    ExceptionInfoDto body = new Gson()
                            .fromJson(response.errorBody().charStream(), ExceptionInfoDto.class);

                    if ("DeceasedPersonException"
                            .equals(body.getExceptionName())) {

                        exception = new PersonDeadException();
                    } else if ("CivilRegistrationOutOfServiceException"
                            .equals(body.getExceptionName())) {

                        exception = new CivilRegistrationOutOfServiceException();
                    } else if ("CustomerInformationNotFoundException"
                            .equals(body.getExceptionName())) {
                        exception = new CustomerInformationNotFoundException();
                    } else if ("InvalidAuthenticationTokenException"
                            .equals(body.getExceptionName())) {
                        exception = new InvalidAuthTokenException();
                    }

                } catch (JsonSyntaxException | NullPointerException ignored) {
                }
            }
            owner.registerResult.postValue(new ResultState(3, null, exception));
            // The callback receives the same exception instance that was posted.
            if(callback != null)
                callback.onFailure(exception);

        }
    }

    @Override
    public void onError(Throwable e) {

        // No state is posted and the callback is not called, so a closed SDK ends the flow
        // silently.
        if (e instanceof SdkClosedException)
            return;

        owner.registerResult.postValue(new ResultState(3, null, new NetworkErrorException()));
        // The callback gets a second generic instance, distinct from the one posted.
        if (callback != null)
            callback.onFailure(new NetworkErrorException());

    }

    @Override
    public void onComplete() {

    }
}
