/*
 * ViewModel factory that builds an AuthenticationViewModel from the fragment's Application and the
 * chosen Mode.
 */
package com.authentication;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.ixnolin.faceet.app.fragments.AuthenticationAnalyzerFragment;
import com.ixnolin.faceet.app.view_models.AuthenticationViewModel;
import com.ixnolin.faceet.core.business.models.Mode;

public final class AuthenticationViewModelFactory implements ViewModelProvider.Factory {
    public final AuthenticationAnalyzerFragment fragment;
	public final Mode mode;

    public AuthenticationViewModelFactory(AuthenticationAnalyzerFragment fragment, Mode mode) {
        this.fragment = fragment;
        this.mode = mode;
    }

    @Override
    public final <T extends ViewModel> T create(Class<T> modelClass) {
        // modelClass is ignored and the cast is unchecked, so requesting any other class fails at
        // the caller. requireActivity throws if the fragment is detached.
        return (T) new AuthenticationViewModel(fragment.requireActivity().getApplication(), mode);
    }
}
