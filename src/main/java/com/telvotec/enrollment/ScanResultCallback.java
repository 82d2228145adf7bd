/*
 * Turns the answer to the card-scan request into states that it posts to the shared ApiRepository.
 * Once the request is subscribed it posts status 2 to scanState. A successful answer puts the
 * card's national code, serial and birth date into a PersonName, posted to personNameResult and
 * scanState. An error body or transport failure instead posts status 3 with an exception chosen
 * from the server's exception name or the failure type.
 */
package com.telvotec.enrollment;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ixnolin.faceet.eid.business.models.network.ExceptionInfoDto;
import com.ixnolin.faceet.eid.business.models.network.ScanMelliCardResponseDto;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import javax.net.ssl.SSLPeerUnverifiedException;

import retrofit2.Response;

/**
 * Answer of the card scan: the national code, serial and birth date read from the card become the session's
 * person; a card the server cannot read, or front and rear that do not match, fail the scan.
 */
public final class ScanResultCallback implements Observer<Response<ScanMelliCardResponseDto>> {
    public final ApiRepository repository;

    public ScanResultCallback(ApiRepository repository) {
        this.repository = repository;
    }

    @Override
    public void onSubscribe(Disposable d) {
        // The pending status is posted first, so observers see it before any result status.
        repository.scanState.postValue(new ResultState(2, null, null));
    }

    @Override
    public void onNext(Response<ScanMelliCardResponseDto> response) {
        ScanMelliCardResponseDto body = response.body();
        // A 2xx answer without a body is treated as a failure, so PersonName is never built from a
        // null body.
        if (response.isSuccessful() && body != null) {
            PersonName personName = new PersonName(DigitsNormalizer.normalize(body.getSsn()),
                    DigitsNormalizer.normalize(body.getSerial()), DigitsNormalizer.normalize(body.getBirthdate()));
            // The same person goes to personNameResult as well as scanState, so a reader of either
            // one gets the card data.
            repository.personNameResult.postValue(new ResultState(1, personName, null));
            repository.scanState.postValue(new ResultState(1, personName, null));
        } else {
            // NetworkErrorException is the default for three cases: no error body, an error body
            // that does not parse, or an exception name other than the two recognised below.
            NetworkErrorException exception = new NetworkErrorException();
            if (response.errorBody() != null) {
                try {
                    // If Gson yields null, for example for an empty error body, getExceptionName
                    // throws a NullPointerException; the catch below absorbs it, and the default
                    // exception stays.
                    ExceptionInfoDto errorResponse = new Gson().fromJson(response.errorBody().charStream(), ExceptionInfoDto.class);
                    if ("CardSideMismatchException".equals(errorResponse.getExceptionName()))
                        exception = new CardSideMismatchException();
                    else if ("CardNotDetectedException".equals(errorResponse.getExceptionName()))
                        exception = new CardNotDetectedException();
                } catch (JsonSyntaxException | NullPointerException ignored) {
                }
            }
            repository.scanState.postValue(new ResultState(3, null, exception));
        }
    }

    @Override
    public void onError(Throwable e) {
        // Closing the SDK ends the request without posting anything, so no failure state reaches
        // observers after the close.
        if (e instanceof SdkClosedException)
            return;
        // Only a failed peer verification on the TLS connection becomes
        // CertificatePinningException; every other throwable is reported as a generic network
        // error.
        repository.scanState.postValue(new ResultState(3, null,
                e instanceof SSLPeerUnverifiedException ? new CertificatePinningException() : new NetworkErrorException()));
    }

    @Override
    public void onComplete() {
    }
}
