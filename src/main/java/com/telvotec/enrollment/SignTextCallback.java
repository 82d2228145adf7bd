/*
 * Signing-result listener that forwards text signing events to a SignListener. Each signed text is
 * wrapped in a SignResult together with the user's national code. On key expiry it removes the
 * signing key and the stored user information before notifying the listener.
 */
package com.telvotec.enrollment;

import android.app.Activity;

import com.orhanobut.hawk.Hawk;
import com.ixnolin.faceet.eid.business.exceptions.DeviceRootedException;
import com.ixnolin.faceet.eid.business.exceptions.KeyExpiredException;
import com.ixnolin.faceet.eid.business.exceptions.PKIException;
import com.ixnolin.faceet.eid.business.models.SignResult;
import com.ixnolin.faceet.eid.sdk.FaceetEIDSDK;
import com.ixnolin.faceet.eid.sdk.SignListener;

public final class SignTextCallback extends SignResultListener {

    public final Activity activity;
    public final SignListener listener;
	public final CertificateStore provider;

	public SignTextCallback(Activity activity, SignListener listener, CertificateStore provider) {
        this.activity = activity;
        this.listener = listener;
		this.provider = provider;
    }

    @Override
    public final void onError(PKIException e) {
        listener.onError(e);
    }

    @Override
    public final void onProgress(String signedText) {
        try {
			// The data string is the signed text, a colon, then the national code. For example,
			// "abc" with code "123" gives "abc:123".
			String data = signedText + ":" + FaceetEIDSDK.getUser(activity).getNationalCode();
            listener.onSignedText(new SignResult(data, signedText));
        } catch (DeviceRootedException e) {
            // A rooted-device check during getUser is reported through onError, wrapped as a
            // PKIException.
            listener.onError(new PKIException(e));
        }
    }

    @Override
    public final void onKeyExpired(KeyExpiredException e) {
        try {
			// A failed key deletion is ignored so cleanup and notification still happen.
			provider.keyStoreManager.deleteKey();
        } catch (PKIException ignored) {
        }
        // StorageManager construction initialises Hawk, which must happen before Hawk.delete. The
        // instance itself is unused here.
        StorageManager.getInstance(activity);
        Hawk.delete("USER_INFORMATION_KEY");
        listener.onKeyExpired(e);
    }
}
