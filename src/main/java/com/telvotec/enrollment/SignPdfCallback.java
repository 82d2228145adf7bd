/*
 * Signing-result listener that forwards PDF signing events to a SignPdfListener. It passes errors,
 * progress and the final file list straight through. On key expiry it first removes the signing
 * key and the stored user information, so the next attempt starts without the old key or user
 * data.
 */
package com.telvotec.enrollment;

import android.app.Activity;

import com.orhanobut.hawk.Hawk;
import com.ixnolin.faceet.eid.business.exceptions.KeyExpiredException;
import com.ixnolin.faceet.eid.business.exceptions.PKIException;
import com.ixnolin.faceet.eid.sdk.SignPdfListener;

import java.util.List;

public final class SignPdfCallback extends SignResultListener {

    public final SignPdfListener listener;
	public final CertificateStore provider;
    public final Activity activity;

	public SignPdfCallback(SignPdfListener listener, CertificateStore provider, Activity activity) {
        this.listener = listener;
		this.provider = provider;
        this.activity = activity;
    }

    @Override
    public final void onError(PKIException e) {
        listener.onError(e);
    }

    @Override
    public final void onProgress(String signedPdf) {
        listener.onNext(signedPdf);
    }

    @Override
    public final void onKeyExpired(KeyExpiredException e) {
        // A failed key deletion is ignored so the stored data is still cleared and the listener is
        // still told.
        try {
			provider.keyStoreManager.deleteKey();
        } catch (PKIException ignored) {
        }
		// This call makes sure Hawk has been initialised before Hawk.delete runs. The returned
		// instance is not needed.
		StorageManager.getInstance(activity);
		Hawk.delete("USER_INFORMATION_KEY");
        listener.onKeyExpired(e);
    }

    @Override
    public final void onSuccessList(List files) {
        listener.onComplete(files);
    }
}
