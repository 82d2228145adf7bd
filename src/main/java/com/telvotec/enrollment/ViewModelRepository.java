/*
 * Holds the province and city ResultState LiveData that the two observers post to, plus the shared
 * CacheHolder where they store fetched lists. getInstance always returns the same INSTANCE.
 */
package com.telvotec.enrollment;

import androidx.lifecycle.MutableLiveData;

public final class ViewModelRepository {

    public final static ViewModelRepository INSTANCE = new ViewModelRepository();
    public final MutableLiveData<ResultState> provinces = new MutableLiveData<>();
    public final MutableLiveData<ResultState> cities = new MutableLiveData<>();
    public final CacheHolder cache = CacheHolder.getInstance();

    public ViewModelRepository() {
    }

    public static ViewModelRepository getInstance() {
        return INSTANCE;
    }
}
