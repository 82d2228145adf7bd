/*
 * AndroidViewModel whose only state is the repository returned by ApiRepository.getInstance() when
 * it is constructed.
 */
package com.telvotec.enrollment;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

public final class CommissionViewModel extends AndroidViewModel {
    public final ApiRepository repository;

    public CommissionViewModel(@NonNull Application application) {
        super(application);
        this.repository = ApiRepository.getInstance();
    }
}
