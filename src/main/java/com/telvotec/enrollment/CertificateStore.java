/*
 * Base for certificate providers that keep a key pair and certificate under an alias in a
 * KeyStoreManager and sign with them after biometric confirmation. The constructor calls the
 * abstract getAlias, so a subclass's getAlias must not rely on the subclass's own fields, which
 * are not yet set at that point. Each signing entry point wraps a callback in a
 * BiometricAuthenticator. The callbacks and saveCertificate report back through the notify
 * methods, which post to the main thread to reach the single listener.
 */
package com.telvotec.enrollment;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import com.tom_roush.pdfbox.cos.COSArray;
import com.tom_roush.pdfbox.cos.COSBase;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.ixnolin.faceet.eid.R;
import com.ixnolin.faceet.eid.business.exceptions.BiometricException;
import com.ixnolin.faceet.eid.business.exceptions.KeyExpiredException;
import com.ixnolin.faceet.eid.business.exceptions.PKIException;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

public abstract class CertificateStore {

    public static final String LINE_SEPARATOR = System.lineSeparator();

    public final KeyStoreManager keyStoreManager;
    /**
     * It is not final and is not set here; while it is null, every notify method returns without
     * posting anything.
     */
    public SignResultListener listener;

    public CertificateStore() throws PKIException {
        this.keyStoreManager = new KeyStoreManager(getAlias());
    }

    public abstract String getAlias();
    public abstract boolean hasValidCertificate() throws PKIException;
    public abstract String getSignerName(CertificateInfo certificateInfo);
    public abstract BigInteger getSerialNumber(CertificateInfo certificateInfo);


    /**
     * Returns the P value of the first Reference entry whose TransformMethod is DocMDP. It returns
     * 0 when there is no Perms, no DocMDP, no Reference array or no matching entry. A missing P,
     * or one outside 1..3, gives 2: P = 5 returns 2, while P = 1 returns 1.
     */
    public static int getDocMdpPermissions(PDDocument pdDocument) {
        COSDictionary permsDict =
                pdDocument.getDocumentCatalog().getCOSObject().getCOSDictionary(COSName.PERMS);
        final int defaultValue = 0;

        if (permsDict == null) {
            return defaultValue;
        }

        COSDictionary signatureDict = permsDict.getCOSDictionary(COSName.DOCMDP);
        if (signatureDict == null) {
            return defaultValue;
        }

        // Lookup for DocMDP entry in Reference array
        COSArray referenceArray = signatureDict.getCOSArray(COSName.REFERENCE);
        if (referenceArray == null) {
            return defaultValue;
        }
        for (int i = 0; i < referenceArray.size(); ++i) {
            COSBase base = referenceArray.getObject(i);
            // Entries that are not dictionaries are skipped instead of failing the lookup.
            if (!(base instanceof COSDictionary)) {
                continue;
            }
            COSDictionary referenceDict = (COSDictionary) base;
            COSBase transformMethodDict = referenceDict.getDictionaryObject(COSName.TRANSFORM_METHOD);
            if (!COSName.DOCMDP.equals(transformMethodDict)) {
                continue;
            }

            COSBase transformParamsDict = referenceDict.getDictionaryObject(COSName.TRANSFORM_PARAMS);
            // A DocMDP entry without a TransformParams dictionary is skipped, and the loop goes on
            // to the next entry.
            if (transformParamsDict instanceof COSDictionary) {
                COSDictionary transformParams = (COSDictionary) transformParamsDict;
                int accessPermissions = transformParams.getInt(COSName.P, 2);
                if (accessPermissions < 1 || accessPermissions > 3) {
                    accessPermissions = 2;
                }
                return accessPermissions;
            }
        }
        return defaultValue;
    }

    /**
     * Each notify method posts to the main looper, so the listener runs on the UI thread even when
     * called from a worker thread, such as the one in saveCertificate.
     */
    public final void notifyCertificateRequest(String csr) {
        if (listener == null) {
            return;
        }

        new Handler(Looper.getMainLooper())
                .post(() -> listener.onCertificateRequest(csr));
    }

    /**
     * Signed output reaches the listener through onProgress.
     */
    public final void notifySigned(String signed) {
        if (listener == null) {
            return;
        }

        new Handler(Looper.getMainLooper())
                .post(() -> listener.onProgress(signed));
    }

    public final void notifyError(PKIException e) {
        if (listener == null) {
            return;
        }

        new Handler(Looper.getMainLooper())
                .post(() -> listener.onError(e));
    }

    public final void notifyCertificateSaved() {
        if (listener == null) {
            return;
        }

        new Handler(Looper.getMainLooper())
                .post(() -> listener.onCertificateSaved());
    }

    public final void notifyKeyExpired(KeyExpiredException e) {
        if (listener == null) {
            return;
        }

        new Handler(Looper.getMainLooper())
                .post(() -> listener.onKeyExpired(e));
    }

    /**
     * The whole list is delivered in a single onSuccessList call.
     */
    public final void notifySignedList(List<String> signedPdfs) {
        if (listener == null) {
            return;
        }

        new Handler(Looper.getMainLooper())
                .post(() -> listener.onSuccessList(signedPdfs));
    }

    /**
     * Returns as soon as the prompt is shown; signing happens only when BiometricSigningCallback
     * gets a result. If the device cannot authenticate, BiometricException is thrown and no prompt
     * appears.
     */
    public final void startBiometricSigning(FragmentActivity activity, CertificateInfo certificateInfo) throws BiometricException {
        BiometricPrompt.AuthenticationCallback authenticationCallback = new BiometricSigningCallback(this, activity, certificateInfo);
        new BiometricAuthenticator(
                activity,
                authenticationCallback,
                activity.getResources().getString(R.string.biometric_title),
                activity.getResources().getString(R.string.biometric_subtitle),
                activity.getResources().getString(R.string.biometric_description)
        ).authenticate();
    }

    public final void startSign(Activity activity, String content) throws BiometricException {
        // This follows the same flow as startBiometricSigning, but CmsSignCallback receives the
        // content to sign.
        BiometricPrompt.AuthenticationCallback authenticationCallback = new CmsSignCallback(this, content);
        new BiometricAuthenticator(
                activity,
                authenticationCallback,
                activity.getResources().getString(R.string.biometric_title),
                activity.getResources().getString(R.string.biometric_subtitle),
                activity.getResources().getString(R.string.biometric_description)
        ).authenticate();
    }

    public final void saveCertificate(String base64Str) {
        // The import runs on a new thread, so keystore work stays off the caller's thread; success
        // and each listed failure reach the listener through notify methods.
        new Thread(() -> {
            try {
                keyStoreManager.importCertificate(base64Str);
                notifyCertificateSaved();
            } catch (CertificateException | UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException e) {
                notifyError(new PKIException(e));
            }
        }).start();
    }

    /**
     * Checks the stored certificate before prompting: it must be an X509Certificate, currently
     * valid, and either have no key usage extension or allow digitalSignature (bit 0) or
     * nonRepudiation (bit 1). Certificate and I/O failures become PKIException, while
     * BiometricException passes through unwrapped.
     */
    public final void startSignPdf(Activity activity, List<String> documents) throws BiometricException, PKIException {
        try {
            Certificate certificate = keyStoreManager.getCertificate();

            // A null certificate also fails this test, and the IOException is wrapped into a
            // PKIException by the catch below.
            if(!(certificate instanceof X509Certificate)){
                throw new IOException("Certificate not found or is invalid");
            }
            ((X509Certificate) certificate).checkValidity();

            boolean[] keyUsage = ((X509Certificate) certificate).getKeyUsage();

            // getKeyUsage returns null when the extension is absent, and that case is treated as
            // unrestricted.
            if (keyUsage == null || (keyUsage[0] || keyUsage[1])) {
                // The private key is fetched before the prompt and handed to the callback, which
                // uses it once authentication succeeds.
                PrivateKey privateKey = keyStoreManager.getKeyPair().getPrivate();

                BiometricPrompt.AuthenticationCallback authenticationCallback = new PdfSigningCallback(this, documents, privateKey);
                new BiometricAuthenticator(
                        activity,
                        authenticationCallback,
                        activity.getResources().getString(R.string.biometric_title),
                        activity.getResources().getString(R.string.biometric_subtitle),
                        activity.getResources().getString(R.string.biometric_description)
                ).authenticate();
            } else {
                throw new CertificateException("Certificate key usage does not include digitalSignature nor nonRepudiation");
            }
        } catch (CertificateException | IOException e) {
            throw new PKIException(e);
        }
    }

}
