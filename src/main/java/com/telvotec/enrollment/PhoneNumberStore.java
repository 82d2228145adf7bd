/*
 * Single shared LiveData of the current PhoneNumber, so every holder, such as
 * PhoneNumberViewModel, observes the same value; it starts empty.
 */
package com.telvotec.enrollment;

import androidx.lifecycle.MutableLiveData;

public final class PhoneNumberStore {
    public static final PhoneNumberStore INSTANCE = new PhoneNumberStore();

    public final MutableLiveData<PhoneNumber> phoneNumber;

    public PhoneNumberStore() {
        phoneNumber = new MutableLiveData<>();
    }

    public static PhoneNumberStore getInstance() {
        return INSTANCE;
    }
}
