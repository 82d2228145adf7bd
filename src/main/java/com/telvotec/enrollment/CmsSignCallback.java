/*
 * Signs a string as attached CMS SignedData once a biometric prompt succeeds, and reports the
 * result through the CertificateStore. A successful prompt starts a new thread that runs
 * signContent. signContent reads the key-store certificate chain under the manager's alias and
 * signs SHA256withRSA with the manager's private key, using the chain's first certificate as the
 * signer. It embeds the chain and the UTF-8 content, then hands the Base64 DER to notifySigned.
 * Prompt errors and caught signing exceptions go to notifyError, except an expired key, which goes
 * to notifyKeyExpired.
 */
package com.telvotec.enrollment;

import android.security.keystore.KeyExpiredException;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;

import com.ixnolin.faceet.eid.business.exceptions.PKIException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.DigestCalculatorProvider;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Used for sign data in cms format
 **/
public final class CmsSignCallback extends BiometricPrompt.AuthenticationCallback {
    public final String content;
    public final CertificateStore store;

    public CmsSignCallback(CertificateStore store, String content) {
        this.store = store;
        this.content = content;
    }

    @Override
    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
        // Any prompt error, including cancellation, is reported as one generic failure; errorCode
        // and errString are not passed on.
        store.notifyError(new PKIException(new SecurityException("Biometric failed")));
    }

    @Override
    public void onAuthenticationFailed() {
        // an unrecognised biometric: the prompt stays open for another try, so nothing ends here
    }

    @Override
    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
        // Signing runs on a new thread, so the store's notify methods are called from that thread,
        // not from the one delivering this callback.
        new Thread(() -> signContent(content)).start();
    }

    public void signContent(@NonNull String input) {
        Locale current = Locale.getDefault();
        try {
            // Locale.setDefault is process-wide, so the English default is visible to other
            // threads until the success path or a catch branch puts the saved locale back, which
            // each does before notifying.
            Locale.setDefault(Locale.ENGLISH);
            KeyStoreManager keyStoreManager = store.keyStoreManager;
            Certificate[] certificateChain;
            try {
                certificateChain = keyStoreManager.keyStore.getCertificateChain(keyStoreManager.alias);
            } catch (KeyStoreException e) {
                // Wrapped here so the PKIException branch below passes it on without adding a
                // second wrapper.
                throw new PKIException(e);
            }
            // getCertificateChain returns null for an alias with no chain; Arrays.asList then
            // throws NullPointerException, which the RuntimeException branch reports.
            List<Certificate> certs = new ArrayList<>(Arrays.asList(certificateChain));
            // Convert java.security Certificate to org.spongycastle X509CertificateHolder
            Certificate sunCert = certificateChain[0];
            // The first chain entry, the key's own certificate, is reparsed from its DER encoding
            // into a spongycastle structure for the SignerInfo holder.
            org.spongycastle.asn1.x509.Certificate certStructure = org.spongycastle.asn1.x509.Certificate.getInstance(sunCert.getEncoded());
            DigestCalculatorProvider dcp = new JcaDigestCalculatorProviderBuilder().build();
            JcaSignerInfoGeneratorBuilder signerInfoGeneratorBuilder = new JcaSignerInfoGeneratorBuilder(dcp);
            X509CertificateHolder certHolder = new X509CertificateHolder(certStructure);
            PrivateKey pk = store.keyStoreManager.getKeyPair().getPrivate();
            // initSign happens here; a key-store key past its validity throws android's
            // KeyExpiredException, which arrives as the cause of OperatorCreationException.
            ContentSigner signer = new JcaContentSignerBuilder("SHA256WithRSA").build(pk);
            JcaCertStore certStore = new JcaCertStore(certs);
            CMSSignedDataGenerator cmsGenerator = new CMSSignedDataGenerator();
            cmsGenerator.addSignerInfoGenerator(signerInfoGeneratorBuilder.build(signer, certHolder));
            cmsGenerator.addCertificates(certStore);
            // true encapsulates the content, so the result carries the input's UTF-8 bytes as well
            // as the signature.
            CMSSignedData cms = cmsGenerator.generate(new CMSProcessableByteArray(input.getBytes(StandardCharsets.UTF_8)), true);
            byte[] encoded = cms.getEncoded();
            // NO_WRAP yields a single Base64 line with no line breaks.
            String output = android.util.Base64.encodeToString(encoded, android.util.Base64.NO_WRAP);
            Locale.setDefault(current);
            store.notifySigned(output);
        } catch (PKIException e) {
            Locale.setDefault(current);
            store.notifyError(e);
        } catch (CertificateEncodingException | CMSException | IOException e) {
            Locale.setDefault(current);
            store.notifyError(new PKIException(e));
        } catch (OperatorCreationException e) {
            Locale.setDefault(current);
            // Only an expired key gets its own notification; other creation failures are wrapped
            // as general errors.
            if (e.getCause() instanceof KeyExpiredException) {
                store.notifyKeyExpired(new com.ixnolin.faceet.eid.business.exceptions.KeyExpiredException());
            } else {
                store.notifyError(new PKIException(e));
            }
        } catch (RuntimeException e) {
            Locale.setDefault(current);
            store.notifyError(new PKIException(e));
        }
    }
}
