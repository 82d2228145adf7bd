/*
 * Runs the analysis phase. It reads a Configuration from its arguments, starts the analysis once
 * on a view model chosen by a subclass, and mirrors that model's state and result onto up to five
 * progress rows. onCreate loads the configuration, and onViewCreated sets up the shared encryptor
 * and the observers before finding the rows. A final result or error reaches the host activity
 * after a one-second pause posted on the handler, and onDestroyView clears that handler.
 */
package com.ixnolin.faceet.core.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lorrilin.liveness.EccEncryptor;
import com.lorrilin.liveness.EncryptionException;
import com.lorrilin.liveness.InvalidConfigurationException;
import com.lorrilin.liveness.ResourceState;
import com.liveness.SecureWindowHelper;
import com.ixnolin.faceet.core.R;
import com.ixnolin.faceet.core.app.activities.FaceetBaseActivity;
import com.ixnolin.faceet.core.app.custom_views.ProgressStatus;
import com.ixnolin.faceet.core.app.custom_views.ProgressStatusView;
import com.ixnolin.faceet.core.app.view_models.BaseAnalyzerViewModel;
import com.ixnolin.faceet.core.business.exceptions.BaseException;
import com.ixnolin.faceet.core.business.models.Configuration;
import com.ixnolin.faceet.core.business.models.LocalFailureError;
import com.ixnolin.faceet.core.business.models.Mode;
import com.ixnolin.faceet.core.business.models.State;
import com.ixnolin.faceet.core.utils.LoggerUtil;

import java.io.IOException;
import java.util.PriorityQueue;

@SuppressWarnings("squid:S1192")
public abstract class BaseAnalyzerFragment extends Fragment {

    public static final String TAG = LoggerUtil.getTag(BaseAnalyzerFragment.class);
    public static final String ARG_CONFIGURATION = "ARG_CONFIGURATION";
    /**
     * Null when the arguments lack it; onViewCreated then reports an error and stops before any
     * view or observer is set up.
     */
    public Configuration configuration;

    public ProgressStatusView prepareImageProcess;
    public ProgressStatusView checkLivenessProcess;
    public ProgressStatusView waitForLivenessResultProcess;
    public ProgressStatusView checkAuthenticationProcess;
    public ProgressStatusView waitForAuthenticationResultProcess;
    /**
     * Bound to the looper of the thread that constructs the fragment; carries the delayed
     * hand-offs.
     */
    public final Handler handler = new Handler();

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (configuration == null) {
            sendError(new InvalidConfigurationException());
            return;
        }
        try {
            Context context = requireContext();
            // Locking on the class means two fragments starting together create only one shared
            // encryptor.
            synchronized (EccEncryptor.class) {
                if (EccEncryptor.instance == null) {
                    EccEncryptor.instance = new EccEncryptor(context);
                }
            }
            // Observing before initViews works because LiveData delivers only once the view
            // lifecycle is STARTED, after this method returns.
            initObserver();
        } catch (IOException e) {
            sendError(new EncryptionException(e));
            return;
        }
        initViews(view);
        // Only a fresh creation starts analysis; a recreated view relies on the observers
        // re-reading the model's current state and result.
        if (savedInstanceState == null) {
            getViewModel(((FaceetBaseActivity) requireActivity()).getMode()).analyze(configuration, error -> ((FaceetBaseActivity) requireActivity()).sendError(TAG, error));
        }
        ((FaceetBaseActivity) requireActivity()).clearForceLightTheme();
    }

    public final void initObserver() {
        getViewModel(((FaceetBaseActivity) requireActivity()).getMode()).getState().observe(getViewLifecycleOwner(), state -> {
            // Each state sets its own row LOADING and the preceding row or rows OK; unlisted
            // states change nothing.
            switch (state) {
                case START_ANALYZE:
                    prepareImageProcess.setStatus(ProgressStatus.LOADING);
                    break;
                case START_LIVENESS:
                    prepareImageProcess.setStatus(ProgressStatus.OK);
                    checkLivenessProcess.setStatus(ProgressStatus.LOADING);
                    break;
                case RECEIVE_LIVENESS_RESULT:
                    prepareImageProcess.setStatus(ProgressStatus.OK);
                    checkLivenessProcess.setStatus(ProgressStatus.OK);
                    waitForLivenessResultProcess.setStatus(ProgressStatus.LOADING);
                    break;
                case START_AUTHENTICATION:
                    waitForLivenessResultProcess.setStatus(ProgressStatus.OK);
                    checkAuthenticationProcess.setStatus(ProgressStatus.LOADING);
                    break;
                case RECEIVE_AUTHENTICATION_RESULT:
                    checkAuthenticationProcess.setStatus(ProgressStatus.OK);
                    waitForAuthenticationResultProcess.setStatus(ProgressStatus.LOADING);
                    break;
            }
        });
        getViewModel(((FaceetBaseActivity) requireActivity()).getMode()).getResult().observe(getViewLifecycleOwner(), result -> {
            // On success the final status goes to the row for the state reached; for example, a
            // false result at RECEIVE_LIVENESS_RESULT turns the liveness-result row NOT_OK.
            if (result.getStatus() == ResourceState.SUCCESS) {
                PriorityQueue<LocalFailureError> localFailureErrors = getViewModel(((FaceetBaseActivity) requireActivity()).getMode()).getLocalErrors().getValue();
                // Stopping state updates first keeps a later state change from overwriting the
                // final statuses.
                getViewModel(((FaceetBaseActivity) requireActivity()).getMode()).getState().removeObservers(getViewLifecycleOwner());
                boolean isSuccess = result.getResult().getResult();
                String token = result.getResult().getToken();
                ProgressStatus status = isSuccess ? ProgressStatus.OK : ProgressStatus.NOT_OK;
                State state = getViewModel(((FaceetBaseActivity) requireActivity()).getMode()).getState().getValue();
                // Only these three states map to a row; at any other state no row shows the
                // outcome.
                if (state == State.START_ANALYZE)
                    prepareImageProcess.setStatus(status);
                else if (state == State.RECEIVE_LIVENESS_RESULT)
                    waitForLivenessResultProcess.setStatus(status);
                else if (state == State.RECEIVE_AUTHENTICATION_RESULT)
                    waitForAuthenticationResultProcess.setStatus(status);
                // In 3D mode SOUND is added to the local error queue that travels with the result.
                if (localFailureErrors != null && ((FaceetBaseActivity) requireActivity()).getMode() == Mode.MODE_3D)
                    localFailureErrors.add(LocalFailureError.SOUND);
                // The one-second delay keeps the final status visible before the activity takes
                // over; isSuccess, token and the queue are captured now.
                handler.postDelayed(() -> ((FaceetBaseActivity) requireActivity()).onAnalyzeFinished(isSuccess, token, localFailureErrors), 1000);
            } else if (result.getStatus() == ResourceState.ERROR) {
                // Errors mark the current step's row NOT_OK with the same three-state mapping,
                // then pass the error on after the same delay.
                State state = getViewModel(((FaceetBaseActivity) requireActivity()).getMode()).getState().getValue();
                if (state == State.START_ANALYZE)
                    prepareImageProcess.setStatus(ProgressStatus.NOT_OK);
                else if (state == State.RECEIVE_LIVENESS_RESULT)
                    waitForLivenessResultProcess.setStatus(ProgressStatus.NOT_OK);
                else if (state == State.RECEIVE_AUTHENTICATION_RESULT)
                    waitForAuthenticationResultProcess.setStatus(ProgressStatus.NOT_OK);
                handler.postDelayed(() -> sendError(result.getError()), 1000);
            }
        });
    }

    public final void initViews(View view) {
        prepareImageProcess = view.findViewById(R.id.prepare_image_process);
        checkLivenessProcess = view.findViewById(R.id.check_liveness_process);
        waitForLivenessResultProcess = view.findViewById(R.id.wait_for_liveness_process);
        checkAuthenticationProcess = view.findViewById(R.id.check_authentication_process);
        waitForAuthenticationResultProcess = view.findViewById(R.id.wait_for_authentication_process);
        // The two authentication rows are shown only under a host whose class name contains
        // AuthenticationActivity; otherwise they keep the layout's visibility.
        if (requireActivity().getLocalClassName().contains("AuthenticationActivity")) {
            checkAuthenticationProcess.setVisibility(View.VISIBLE);
            waitForAuthenticationResultProcess.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getParcelable returns null if the key is missing, which onViewCreated handles.
        configuration = requireArguments().getParcelable(ARG_CONFIGURATION);
        // With this fragment as owner, the callback is active only while the fragment is started
        // and is removed when it is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new ConsumingBackPressCallback());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Window flags are applied and the activity's back button is hidden before the layout is
        // inflated.
        SecureWindowHelper.apply(SecureWindowHelper.getFlags(getContext()));
        ((FaceetBaseActivity) requireActivity()).changeBackButtonVisibility(View.INVISIBLE);
        return inflater.inflate(R.layout.fragment_analyzer, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // a result still waiting to be shown goes to the view that replaces this one, which observes it again
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * requireActivity throws IllegalStateException when the fragment is detached, which is why
     * pending posts are removed with the view.
     */
    public final void sendError(BaseException error) {
        ((FaceetBaseActivity) requireActivity()).sendError(TAG, error);
    }

    /**
     * Supplies the view model for a mode; each call site fetches it anew, so it must return one
     * stable instance per mode or observers and analyze would see different models.
     */
    public abstract BaseAnalyzerViewModel getViewModel(Mode mode);
}
