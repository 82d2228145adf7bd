/*
 * Receives the city list for one province and posts progress to ViewModelRepository.cities as
 * ResultState values: 2 on subscribe, 1 with the cities on success, 3 with an exception on
 * failure. On success it also caches the list under a key built from the province code. A failed
 * response maps to a specific exception when its error body names one. A transport error becomes
 * NetworkErrorException unless the SDK was closed.
 */
package com.telvotec.enrollment;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ixnolin.faceet.eid.business.models.network.CityMetadata;
import com.ixnolin.faceet.eid.business.models.network.ExceptionInfoDto;
import com.ixnolin.faceet.eid.business.models.network.GetCityInformationResponseDto;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public final class CityObserver implements Observer<Response<GetCityInformationResponseDto>> {

    public final ViewModelRepository owner;
    public final int provinceCode;

    public CityObserver(ViewModelRepository owner, int provinceCode) {
        this.owner = owner;
        this.provinceCode = provinceCode;
    }

    @Override
    public final void onSubscribe(Disposable d) {
        // postValue is used because the calls run on the io scheduler, off the main thread.
        owner.cities.postValue(new ResultState(2, null, null));
    }

    @Override
    public final void onNext(Response<GetCityInformationResponseDto> response) {
        if (response.isSuccessful() && response.body() != null) {
            List<CityMetadata> metadataList = response.body().getCitiesMetadata();
            List<City> cities = new ArrayList<>(metadataList.size());
            for (CityMetadata metadata : metadataList){
                int cityCode = metadata.getCode();
                // Names pass through DigitsNormalizer before they are shown or cached.
                String name = DigitsNormalizer.normalize(metadata.getName());
                int stateCode = metadata.getStateCode();
                cities.add(new City(cityCode, stateCode, name));
            }
            // The key is per province, so province 7 is stored under "CITIES_KEY_7" and different
            // provinces never overwrite each other.
            owner.cache.cache.put("CITIES_KEY_" + provinceCode, cities);
            owner.cities.postValue(new ResultState(1, cities, null));
        } else {
            // This default stays when the error body is missing, unreadable or names some other
            // exception.
            NetworkErrorException exception = new NetworkErrorException();

            if (response.errorBody() != null) {
                try {
                    ExceptionInfoDto exceptionInfo = new Gson().fromJson(response.errorBody().charStream(), ExceptionInfoDto.class);
                    if ("WrongStateCodeException".equals(exceptionInfo.getExceptionName())) {
                        exception = new WrongStateCodeException();
                    } else if ("SmartTrustOutOfServiceException".equals(exceptionInfo.getExceptionName())) {
                        exception = new SmartTrustOutOfServiceException();
                    }
                } catch (JsonSyntaxException | NullPointerException ignore) { }
            }

            owner.cities.postValue(new ResultState(3, null, exception));
        }
    }

    @Override
    public final void onError(Throwable e) {
        // After the SDK is closed nothing is posted, so the last state stays as it was.
        if (e instanceof SdkClosedException) {
            return;
        }
        owner.cities.postValue(new ResultState(3, null, new NetworkErrorException()));
    }

    @Override
    public final void onComplete() {

    }
}
