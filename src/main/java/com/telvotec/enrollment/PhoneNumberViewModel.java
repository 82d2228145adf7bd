/*
 * ViewModel that exposes the shared PhoneNumberStore, so every instance sees the same phone number
 * LiveData.
 */
package com.telvotec.enrollment;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

public final class PhoneNumberViewModel extends AndroidViewModel {

    public final PhoneNumberStore store;

    public PhoneNumberViewModel(@NonNull Application application) {
        super(application);
        this.store = PhoneNumberStore.getInstance();
    }
}
