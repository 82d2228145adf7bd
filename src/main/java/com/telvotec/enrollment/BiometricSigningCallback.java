package com.telvotec.enrollment;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import com.ixnolin.faceet.eid.business.exceptions.PKIException;

import java.io.IOException;
import java.security.KeyPair;

import org.spongycastle.operator.RuntimeOperatorException;
import org.spongycastle.pkcs.PKCS10CertificationRequest;

/**
 * After the biometric prompt: makes the key pair in the key store under the store's alias, subject and serial,
 * builds its certificate request and hands it (base64 DER) on to the store's listener.
 **/
public final class BiometricSigningCallback extends BiometricPrompt.AuthenticationCallback {
    public final CertificateStore store;
    public final FragmentActivity activity;
    public final CertificateInfo certificateInfo;

    public BiometricSigningCallback(CertificateStore store, FragmentActivity activity, CertificateInfo certificateInfo) {
        this.store = store;
        this.activity = activity;
        this.certificateInfo = certificateInfo;
    }

    @Override
    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
        // Every error code, a user cancel included, ends the signing with the same exception; the
        // code and message are dropped.
        store.notifyError(new PKIException(new SecurityException("Biometric failed")));
    }

    @Override
    public void onAuthenticationFailed() {
        // an unrecognised biometric: the prompt stays open for another try, so nothing ends here
    }

    @Override
    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
        // Key generation and CSR building run on a new thread, not in the callback, so the store's
        // listener is also called from that thread.
        new Thread(this::createCertificateRequest).start();
    }

    public void createCertificateRequest() {
        try {
            // The same subject names the key in the key store and is the CSR's subject.
            String subject = store.getSignerName(certificateInfo);
            KeyPair keyPair = store.keyStoreManager.generateKeyPair(activity, subject,
                    store.getSerialNumber(certificateInfo));
            PKCS10CertificationRequest request = CsrGenerator.createCsr(keyPair, subject);
            // NO_WRAP gives the base64 DER as one line with no line breaks.
            store.notifyCertificateRequest(android.util.Base64.encodeToString(request.getEncoded(), android.util.Base64.NO_WRAP));
        } catch (PKIException e) {
            store.notifyError(e);
        } catch (IOException | RuntimeOperatorException e) {
            store.notifyError(new PKIException(e));
        }
    }
}
