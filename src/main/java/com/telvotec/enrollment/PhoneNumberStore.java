package com.telvotec.enrollment;

import androidx.lifecycle.MutableLiveData;

public final class PhoneNumberStore {
    public static final PhoneNumberStore INSTANCE = new PhoneNumberStore();

    public final MutableLiveData liveData;

    public PhoneNumberStore() {
        liveData = new MutableLiveData<>();
    }

    public static PhoneNumberStore getInstance() {
        return INSTANCE;
    }
}
