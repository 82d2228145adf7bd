package com.telvotec.enrollment;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

public final class PhoneNumberViewModel extends AndroidViewModel {

    public final PhoneNumberStore phoneNumberStore;

    public PhoneNumberViewModel(@NonNull Application application) {
        super(application);
        this.phoneNumberStore = PhoneNumberStore.getInstance();
    }
}
