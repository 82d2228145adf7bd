/*
 * Lazily creates one instance whose constructor initialises Hawk, so callers use getInstance
 * before touching Hawk. Later calls reuse it and ignore their context.
 */
package com.telvotec.enrollment;

import android.content.Context;

import com.orhanobut.hawk.Hawk;

public final class StorageManager {

    public static StorageManager instance;

    public StorageManager(Context context) {
        // Initialize Hawk
        Hawk.init(context).build();
    }

    public static StorageManager getInstance(Context context) {
        if (instance == null)
            instance = new StorageManager(context);
        return instance;
    }
}
