package com.telvotec.enrollment;

import androidx.annotation.NonNull;

import com.ixnolin.faceet.eid.business.exceptions.KeyExpiredException;
import com.ixnolin.faceet.eid.business.exceptions.PKIException;

import java.util.List;

/**
 * Listener for sign results.
 **/
public abstract class SignResultListener {

    public void onStart() {
    }

    public abstract void onError(@NonNull PKIException throwable);

    public void onKeyExpired(@NonNull KeyExpiredException throwable) {
    }

    public void onSuccess(@NonNull String signResult) {
    }

    public void onSuccessList(@NonNull List<String> files) {
    }

    public void onProgress(@NonNull String message) {
    }
}
