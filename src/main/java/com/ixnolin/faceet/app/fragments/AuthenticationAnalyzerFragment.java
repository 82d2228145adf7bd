package com.ixnolin.faceet.app.fragments;

import androidx.lifecycle.ViewModelProvider;

import com.authentication.AuthenticationViewModelFactory;
import com.ixnolin.faceet.app.view_models.AuthenticationViewModel;
import com.ixnolin.faceet.core.app.fragments.BaseAnalyzerFragment;
import com.ixnolin.faceet.core.business.models.Mode;

/**
 * <p>
 * Authentication analyzer fragment class
 * <p>
 * This class handles logic to run Authentication analyzer fragment
 */
public final class AuthenticationAnalyzerFragment extends BaseAnalyzerFragment {

    @Override
    public AuthenticationViewModel getViewModel(Mode mode) {
        // The view model is scoped to the activity, so fragments of this activity share one
        // instance. The factory runs only when no instance exists yet, so the mode from the first
        // call stays in use.
        return new ViewModelProvider(requireActivity(), new AuthenticationViewModelFactory(this, mode)).
                get(AuthenticationViewModel.class);
    }
}
