/*
 * Drives the authentication step after liveness: it stores the Configuration given to analyze,
 * supplies a LivenessListener to the base analyzer, and offers two network calls that send the
 * liveness token with either a base64 picture or a serial number. Both calls subscribe the same
 * responseObserver, so every reply lands in the same state and result LiveData. The configuration
 * must be set through analyze before the listener starts authentication, because the listener
 * reads the ssn and serial number from it.
 */
package com.ixnolin.faceet.app.view_models;

import android.app.Application;

import androidx.annotation.NonNull;

import com.authentication.AuthenticationApi;
import com.ixnolin.faceet.business.models.network.Match2D2DByPictureRequestDto;
import com.ixnolin.faceet.business.models.network.Match2D2DBySsnRequestDto;
import com.ixnolin.faceet.business.models.network.Match2D2DResponseDto;
import com.ixnolin.faceet.core.app.view_models.BaseAnalyzerViewModel;
import com.ixnolin.faceet.core.business.helpers.liveness.LivenessAnalyzerListener;
import com.ixnolin.faceet.core.business.helpers.network.RequestFactory;
import com.ixnolin.faceet.core.business.helpers.network.RetrofitService;
import com.ixnolin.faceet.core.business.models.Configuration;
import com.ixnolin.faceet.core.business.models.Mode;
import com.ixnolin.faceet.core.utils.LoggerUtil;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;

import retrofit2.Response;

/**
 * <p>
 * Authentication view model class
 * <p>
 * This class handles logic to run Authentication view model
 */
public final class AuthenticationViewModel extends BaseAnalyzerViewModel {
    /**
     * Shared by the observer and the listener for their timing log lines.
     */
    public static final String TAG = LoggerUtil.getTag(AuthenticationViewModel.class);
    /**
     * One observer built at field initialisation and reused for every request; it only stores this
     * reference.
     */
    public final Observer<Response<Match2D2DResponseDto>> responseObserver = new AuthenticationResponseObserver(this);
    /**
     * Null until analyze runs; LivenessListener.onComplete reads it once liveness passes.
     */
    public Configuration configuration;

    public AuthenticationViewModel(@NonNull Application application, Mode mode) {
        super(application, mode);
    }

    @Override
    public void analyze(Configuration configuration, RequestFactory.ErrorListener errorListener) {
        // The base class receives the configuration and error listener first, and this class then
        // keeps its own reference for the authentication requests.
        super.analyze(configuration, errorListener);
        this.configuration = configuration;
    }

    /**
     * Builds the picture request, creates the API from the shared RetrofitService, and moves
     * delivery to the main thread so the observer's LiveData setValue calls happen there.
     */
    public final void authenticateByPicture(String ssn, String livenessToken, String base64Picture) {
        RetrofitService retrofitService = RequestFactory.getInstance().getService();
        Match2D2DByPictureRequestDto match2D2DByPictureRequestDto = new Match2D2DByPictureRequestDto(ssn, livenessToken, base64Picture);
        Observable<Response<Match2D2DResponseDto>> observable = retrofitService.create(AuthenticationApi.class).authenticateByPicture(match2D2DByPictureRequestDto);
        observable.observeOn(AndroidSchedulers.mainThread()).subscribe(responseObserver);
    }

    /**
     * Same flow as the picture call but sends the serial number; the listener chooses it when no
     * resized customer image is set.
     */
    public final void authenticateBySsn(String ssn, String livenessToken, String serialNumber) {
        RetrofitService retrofitService = RequestFactory.getInstance().getService();
        Match2D2DBySsnRequestDto match2D2DBySsnRequestDto = new Match2D2DBySsnRequestDto(ssn, livenessToken, serialNumber);
        Observable<Response<Match2D2DResponseDto>> observable = retrofitService.create(AuthenticationApi.class).authenticateBySsn(match2D2DBySsnRequestDto);
        observable.observeOn(AndroidSchedulers.mainThread()).subscribe(responseObserver);
    }

    @Override
    public LivenessAnalyzerListener getLivenessAnalyzerListener() {
        // Each call returns a new listener, all bound to this view model.
        return new LivenessListener(this);
    }
}
