package com.telvotec.enrollment;

import android.graphics.Bitmap;

import androidx.lifecycle.MutableLiveData;

/**
 * The enrollment session shared by the eID screens: the card images, the card scan's state and the person
 * the card names.
 */
public final class ApiRepository {
    public static ApiRepository instance;

    public final MutableLiveData<Bitmap> frontImage = new MutableLiveData<>();
    public final MutableLiveData<Bitmap> rearImage = new MutableLiveData<>();
    public final MutableLiveData<ResultState> scanState = new MutableLiveData<>();
    public final MutableLiveData<ResultState> personNameResult = new MutableLiveData<>();

    public static synchronized ApiRepository getInstance() {
        if (instance == null) {
            instance = new ApiRepository();
        }
        return instance;
    }
}
