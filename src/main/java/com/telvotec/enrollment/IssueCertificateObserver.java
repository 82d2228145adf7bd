/*
 * Handles the certificate-issue reply for an IssueCertificateCallback. A successful response with
 * a body passes its certificate to the owner step's certificateStore, and this observer posts
 * nothing itself. Any other response, or a transport error other than SdkClosedException, posts
 * code 3 to the owner's enrollmentResult. Known exceptionName values in the error body map to
 * specific NetworkErrorException subclasses, so observers of the result can tell the failures
 * apart.
 */
package com.telvotec.enrollment;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ixnolin.faceet.eid.business.models.network.ExceptionInfoDto;
import com.ixnolin.faceet.eid.business.models.network.IssueCertificateResponseDto;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import retrofit2.Response;

public final class IssueCertificateObserver implements Observer<Response<IssueCertificateResponseDto>> {
    public final IssueCertificateCallback callback;

    public IssueCertificateObserver(IssueCertificateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(Response<IssueCertificateResponseDto> response) {
        if (response.isSuccessful() && response.body() != null) {
            // On this path, completion is reported through certificateStore rather than through
            // enrollmentResult.
            callback.owner.certificateStore.saveCertificate(response.body().getCertificate());
        } else {
            // Falls back to the generic error when the body is missing, unparsable or empty (Gson
            // returns null, caught as NullPointerException), or when it names an unmapped
            // exception. For example, an exceptionName of InvalidAuthenticationTokenException
            // yields InvalidAuthTokenException.
            NetworkErrorException exception = new NetworkErrorException();

            if (response.errorBody() != null) {
                try {
                    ExceptionInfoDto body = new Gson()
                            .fromJson(response.errorBody().charStream(), ExceptionInfoDto.class);

                    if ("IssueCertificateException"
                            .equals(body.getExceptionName())) {
                        exception = new IssueCertificateException();
                    } else if ("SmartTrustOutOfServiceException"
                            .equals(body.getExceptionName())) {
                        exception = new SmartTrustOutOfServiceException();
                    } else if ("NamadOutOfServiceException"
                            .equals(body.getExceptionName())) {
                        exception = new NamadOutOfServiceException();
                    } else if ("CustomerInformationNotFoundException"
                            .equals(body.getExceptionName())) {
                        exception = new CustomerInformationNotFoundException();
                    } else if ("InvalidAuthenticationTokenException"
                            .equals(body.getExceptionName())) {
                        exception = new InvalidAuthTokenException();
                    } else if ("FaceetIoValidationException"
                            .equals(body.getExceptionName())) {
                        exception = new DataInvalidException();
                    }
                } catch (JsonSyntaxException | NullPointerException ignored) {
                }
            }
            callback.owner.viewModel.enrollmentResult
                    .postValue(new ResultState(3, null, exception));
        }
    }

    @Override
    public void onError(Throwable e) {
        // Ignored without posting, so no code 3 reaches enrollmentResult for this error.
        if (e instanceof SdkClosedException)
            return;
        callback.owner.viewModel.enrollmentResult.postValue(
                new ResultState(3, null, new NetworkErrorException())
        );
    }

    @Override
    public void onComplete() {
    }
}
