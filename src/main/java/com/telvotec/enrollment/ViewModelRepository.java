package com.telvotec.enrollment;

import androidx.lifecycle.MutableLiveData;

public final class ViewModelRepository {

    public final static ViewModelRepository INSTANCE = new ViewModelRepository();
    public final MutableLiveData statesLiveData = new MutableLiveData<>();
    public final MutableLiveData citiesLiveData = new MutableLiveData<>();
    public final CacheHolder cache = CacheHolder.getInstance();

    public ViewModelRepository() {
    }

    public static ViewModelRepository getInstance() {
        return INSTANCE;
    }
}
