/*
 * Base view model that owns one LivenessVerifier, built with the subclass's listener and a mode,
 * and exposes result, state and local-error LiveData for the UI. analyze reads the API key, URL,
 * domain and pin from the license, rejects a URL that lacks the domain, sets up the shared
 * RequestFactory, then runs the 3D or 2D check. Configuration failures are reported as an
 * InvalidConfigurationException in result rather than thrown. onCleared disposes the verifier's
 * subscriptions and drops its cached frames and pending results.
 */
package com.ixnolin.faceet.core.app.view_models;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.lorrilin.liveness.FrameBucketCache;
import com.lorrilin.liveness.InvalidConfigurationException;
import com.liveness.LicenseParser;
import com.lorrilin.liveness.LivenessVerifier;
import com.lorrilin.liveness.PkiException;
import com.ixnolin.faceet.core.business.helpers.liveness.LivenessAnalyzerListener;
import com.ixnolin.faceet.core.business.helpers.network.RequestFactory;
import com.ixnolin.faceet.core.business.models.Configuration;
import com.ixnolin.faceet.core.business.models.DataWrapper;
import com.ixnolin.faceet.core.business.models.LocalFailureError;
import com.ixnolin.faceet.core.business.models.Mode;
import com.ixnolin.faceet.core.business.models.Result;
import com.ixnolin.faceet.core.business.models.State;

import io.reactivex.disposables.CompositeDisposable;

import java.util.Date;
import java.util.List;
import java.util.PriorityQueue;

public abstract class BaseAnalyzerViewModel extends AndroidViewModel {

    public final MutableLiveData<DataWrapper<Result>> result;
    public final MutableLiveData<State> state;
    public final MutableLiveData<PriorityQueue<LocalFailureError>> errors;
    public final LivenessVerifier livenessAnalyzerUnit;
    /**
     * Wall-clock time in milliseconds, reset at the start of each analyze call.
     */
    public long tick;

    public BaseAnalyzerViewModel(@NonNull Application application, Mode mode) {
        super(application);

        // getLivenessAnalyzerListener runs here, before the subclass constructor body and field
        // initializers, and before result, state and errors are assigned, so an implementation
        // must not rely on any of them yet.
        livenessAnalyzerUnit = new LivenessVerifier(
                application.getApplicationContext(),
                getLivenessAnalyzerListener(),
                mode
        );
        result = new MutableLiveData<>();
        state = new MutableLiveData<>();
        errors = new MutableLiveData<>();
    }

    /**
     * Supplied by the subclass and called once, from the base constructor.
     */
    public abstract LivenessAnalyzerListener getLivenessAnalyzerListener();

    public LiveData<DataWrapper<Result>> getResult() {
        return result;
    }

    public LiveData<State> getState() {
        return state;
    }

    public LiveData<PriorityQueue<LocalFailureError>> getLocalErrors() {
        return errors;
    }

    public void analyze(Configuration configuration, RequestFactory.ErrorListener errorListener) {
        tick = new Date().getTime();

        try {
            String license = LicenseParser.getApiKey(configuration.getLicense());
            String url = LicenseParser.getApiUrl(configuration.getLicense());
            String domain = LicenseParser.getDomain(configuration.getLicense());
            String pin = LicenseParser.getPin(configuration.getLicense());

            // A plain substring test: the check passes when the domain text appears anywhere in
            // the URL. On failure RequestFactory.init is skipped, so any earlier instance stays in
            // place. setValue means analyze must run on the main thread.
            if (!url.contains(domain)) {
                result.setValue(DataWrapper.error(new InvalidConfigurationException()));
                return;
            }

            // Replaces the process-wide instance, so every later RequestFactory.getInstance()
            // returns one built from this license.
            RequestFactory.init(url, license, domain, pin, configuration.getCommissionToken(), configuration.getServiceType(), errorListener);

            String ssn = configuration.getSsn();
            // Any mode other than MODE_3D takes the 2D path.
            if (livenessAnalyzerUnit.mode == Mode.MODE_3D) {
                livenessAnalyzerUnit.analyze3D(ssn);
            } else {
                livenessAnalyzerUnit.analyze2D(ssn);
            }
        } catch (IllegalArgumentException | PkiException e) {
            result.setValue(DataWrapper.error(new InvalidConfigurationException()));
        }
    }

    @Override
    public void onCleared() {
        CompositeDisposable disposables = livenessAnalyzerUnit.disposables;
        // The null check covers disposables that were never created, and an already disposed
        // container is skipped.
        if (disposables != null && !disposables.isDisposed()) {
            livenessAnalyzerUnit.disposables.dispose();
        }
        // Drops this model's references to the cached bitmaps and empties every frame bucket along
        // with the pending results.
        FrameBucketCache frameCache = livenessAnalyzerUnit.captureData;
        frameCache.lastBitmap = null;
        frameCache.previousBitmap = null;
        for (List<?> bucket : frameCache.buckets) {
            bucket.clear();
        }
        livenessAnalyzerUnit.pendingResults.clear();
    }
}
