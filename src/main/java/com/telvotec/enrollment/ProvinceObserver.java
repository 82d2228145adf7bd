/*
 * Receives the province list and posts progress to ViewModelRepository.provinces as ResultState
 * values: 2 on subscribe, 1 with the provinces on success, 3 with an exception on failure. On
 * success it also caches the list under one fixed key, so each fetch replaces the previous list.
 * An error body is checked for one named exception and otherwise falls back to
 * NetworkErrorException. Transport errors post NetworkErrorException unless the SDK was closed, in
 * which case nothing is posted.
 */
package com.telvotec.enrollment;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ixnolin.faceet.eid.business.models.network.ExceptionInfoDto;
import com.ixnolin.faceet.eid.business.models.network.GetProvinceInformationResponseDto;
import com.ixnolin.faceet.eid.business.models.network.ProvinceMetadata;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public final class ProvinceObserver implements Observer<Response<GetProvinceInformationResponseDto>> {

    public final ViewModelRepository owner;

    public ProvinceObserver(ViewModelRepository owner) {
        this.owner = owner;
    }

    @Override
    public final void onSubscribe(Disposable d) {
        // postValue is used because the calls run on the io scheduler, off the main thread.
        owner.provinces.postValue(new ResultState(2, null, null));
    }

    @Override
    public final void onNext(Response<GetProvinceInformationResponseDto> response) {
        if (response.isSuccessful() && response.body() != null) {
            final List<ProvinceMetadata> metadataList = response.body().getProvincesMetadata();
            final List<Province> provinces = new ArrayList<>(metadataList.size());
            for (ProvinceMetadata metadata : metadataList) {
                int code = metadata.getCode();
                // Names pass through DigitsNormalizer before they are shown or cached.
                String provinceName = DigitsNormalizer.normalize(metadata.getName());
                provinces.add(new Province(provinceName, code));
            }
            // The key is fixed, unlike the per-province city keys.
            owner.cache.cache.put("PROVINCES_KEY", provinces);
            owner.provinces.postValue(new ResultState(1, provinces, null));
        } else {
            // This default stays when the error body is missing, unreadable or names some other
            // exception.
            NetworkErrorException exception = new NetworkErrorException();

            if (response.errorBody() != null) {
                try {
                    ExceptionInfoDto exceptionInfo = new Gson().fromJson(response.errorBody().charStream(), ExceptionInfoDto.class);
                    // Only this exception name is recognized here; the city observer also knows
                    // WrongStateCodeException.
                    if ("SmartTrustOutOfServiceException".equals(exceptionInfo.getExceptionName())) {
                        exception = new SmartTrustOutOfServiceException();
                    }
                } catch (JsonSyntaxException | NullPointerException ignore) { }
            }

            owner.provinces.postValue(new ResultState(3, null, exception));
        }
    }

    @Override
    public final void onError(Throwable e) {
        if (e instanceof SdkClosedException) {
            return;
        }
        owner.provinces.postValue(new ResultState(3, null, new NetworkErrorException()));
    }

    @Override
    public final void onComplete() {

    }
}
