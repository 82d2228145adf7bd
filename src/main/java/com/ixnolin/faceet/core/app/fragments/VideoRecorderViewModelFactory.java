/*
 * Builds the LivenessViewModel that initObservers requests, passing the application and the
 * fragment's mode without consulting modelClass; mode must already be set, which initObjects does
 * before initObservers runs.
 */
package com.ixnolin.faceet.core.app.fragments;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.lorrilin.liveness.LivenessViewModel;

public final class VideoRecorderViewModelFactory implements ViewModelProvider.Factory {
    public final VideoRecorderFragment fragment;

    public VideoRecorderViewModelFactory(VideoRecorderFragment fragment) {
        this.fragment = fragment;
    }

    @NonNull
    @Override
    public final <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        return (T) new LivenessViewModel(fragment.requireActivity().getApplication(), fragment.mode);
    }
}
