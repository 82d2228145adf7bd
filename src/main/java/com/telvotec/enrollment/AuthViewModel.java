/*
 * AndroidViewModel whose only state is the repository returned by ApiRepository.getInstance() at
 * construction.
 */
package com.telvotec.enrollment;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

public final class AuthViewModel extends AndroidViewModel {
    public final ApiRepository repository;

    public AuthViewModel(@NonNull Application application) {
        super(application);
        this.repository = ApiRepository.getInstance();
    }
}
