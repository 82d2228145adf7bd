/*
 * Receives liveness analyzer callbacks and turns them into state and result updates on
 * AuthenticationViewModel, moving the state through START_ANALYZE, START_LIVENESS and
 * RECEIVE_LIVENESS_RESULT as callbacks arrive. When liveness passes with a token, onComplete sets
 * START_AUTHENTICATION and starts the authentication request, choosing the picture or
 * serial-number call by whether AuthenticationActivity.resizedImage is set. The reply to that
 * request is then published by AuthenticationResponseObserver, not by this class.
 */
package com.ixnolin.faceet.app.view_models;

import android.graphics.Bitmap;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.ixnolin.faceet.app.activities.AuthenticationActivity;
import com.ixnolin.faceet.core.business.exceptions.BaseException;
import com.ixnolin.faceet.core.business.exceptions.InternalException;
import com.ixnolin.faceet.core.business.helpers.liveness.LivenessAnalyzerListener;
import com.ixnolin.faceet.core.business.models.DataWrapper;
import com.ixnolin.faceet.core.business.models.LocalFailureError;
import com.ixnolin.faceet.core.business.models.Result;
import com.ixnolin.faceet.core.business.models.State;
import com.ixnolin.faceet.core.utils.ImageUtils;

import java.util.Date;
import java.util.PriorityQueue;

public final class LivenessListener implements LivenessAnalyzerListener {

    public final AuthenticationViewModel viewModel;

    public LivenessListener(AuthenticationViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public void onStart() {
        // Setting loading first replaces any result left from an earlier attempt before the state
        // changes.
        viewModel.result.setValue(DataWrapper.loading(null));
        viewModel.state.setValue(State.START_ANALYZE);
    }

    @Override
    public void onPrepareFinished() {
        viewModel.state.setValue(State.START_LIVENESS);
    }

    @Override
    public void onRequestSent() {
        viewModel.state.setValue(State.RECEIVE_LIVENESS_RESULT);
    }

    @Override
    public void onComplete(Result result, PriorityQueue<LocalFailureError> errors) {
        Log.d(AuthenticationViewModel.TAG, "Liveness checking has been finished, total time: " + (new Date().getTime() - viewModel.tick) + "ms");
        MutableLiveData<DataWrapper<Result>> resultMutableLiveData = viewModel.result;
        // Static image set only by the picture overload of FaceetSDK.start; the serial-number
        // overload leaves it unset, and the activity clears it when sending a result or error.
        Bitmap resizedImage = AuthenticationActivity.resizedImage;
        String livenessToken = result.getToken();
        DataWrapper<Result> dataWrapper;
        if (result.getResult()) {
            // A passed check without a usable token cannot start authentication, so it becomes an
            // InternalException published at the end.
            if (livenessToken == null || livenessToken.isEmpty())
                dataWrapper = DataWrapper.error(new InternalException());
            else {
                // Example: result true, token present, resizedImage null gives authenticateBySsn
                // with the configured ssn and serial number; a non-null image gives
                // authenticateByPicture with its base64 form.
                viewModel.state.setValue(State.START_AUTHENTICATION);
                if (resizedImage == null)
                    viewModel.authenticateBySsn(viewModel.configuration.getSsn(), livenessToken, viewModel.configuration.getSerialNumber());
                else {
                    String base64Picture = ImageUtils.toBase64(resizedImage);
                    viewModel.authenticateByPicture(viewModel.configuration.getSsn(), livenessToken, base64Picture);
                }
                // Returning leaves the result alone here; the authentication observer sets it when
                // the reply arrives.
                return;
            }
        } else {
            // liveness failed: report a negative result and publish the local failure errors
            resultMutableLiveData.setValue(DataWrapper.success(new Result(false, null)));
            // A failed check is reported as a success wrapper holding false, not an error wrapper,
            // with the local failure reasons published separately.
            viewModel.errors.setValue(errors);
            return;
        }
        // Reached only in the missing-token case.
        resultMutableLiveData.setValue(dataWrapper);
    }

    @Override
    public void onError(BaseException baseException) {
        // Analyzer errors go straight to the result as an error wrapper without a state change.
        viewModel.result.setValue(DataWrapper.error(baseException));
    }
}
