/*
 * Manages one RSA key pair and its certificate under a single alias in the Android Keystore.
 * generateKeyPair creates the pair with a self-signed certificate valid for one year, and
 * getKeyPair and getCertificate read them back. importCertificate replaces the certificate with an
 * X.509 certificate decoded from Base64 or PEM text while keeping the private key, and deleteKey
 * removes the entry. Keystore failures are wrapped in PKIException, except in importCertificate,
 * which throws the checked exceptions directly.
 */
package com.telvotec.enrollment;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.ixnolin.faceet.eid.business.exceptions.PKIException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

import org.spongycastle.util.encoders.Base64;

public final class KeyStoreManager {

    /**
     * Used as a regular expression in importCertificate to strip line breaks that use the platform
     * separator.
     */
    public static final String LINE_SEPARATOR = System.lineSeparator();
    public final KeyStore keyStore;
    public final String alias;

    public KeyStoreManager(String alias) throws PKIException {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android Keystore must be loaded with a null parameter before any query; doing
            // this in the constructor lets every method use keyStore directly.
            keyStore.load(null);
        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e) {
            throw new PKIException(e);
        }
        this.alias = alias;
    }

    public void deleteKey() throws PKIException {
        try {
            // Does nothing for a missing alias, so repeated calls do not throw.
            if (keyStore.containsAlias(alias)) {
                keyStore.deleteEntry(alias);
            }
        } catch (KeyStoreException e) {
            throw new PKIException(e);
        }
    }

    public Certificate getCertificate() throws PKIException {
        try {
            // Returns null when the alias has no entry, rather than throwing.
            return keyStore.getCertificate(alias);
        } catch (KeyStoreException e) {
            throw new PKIException(e);
        }
    }

    public KeyPair getKeyPair() throws PKIException {
        try {
            // Checked first, so a missing key gives a PKIException with a clear cause instead of a
            // null entry failing below.
            if (!keyStore.containsAlias(alias)) {
                throw new PKIException(new IllegalStateException("Key does not exist."));
            }
        } catch (KeyStoreException e) {
            throw new PKIException(e);
        }
        try {
            KeyStore.PrivateKeyEntry privateKeyEntry
                    = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
            final PrivateKey privateKey = privateKeyEntry.getPrivateKey();
            final PublicKey publicKey = keyStore.getCertificate(alias).getPublicKey();
            return new KeyPair(publicKey, privateKey);
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException e) {
            throw new PKIException(e);
        }
    }

    public KeyPair generateKeyPair(Context context, String dn, BigInteger serialNumber) throws PKIException {
        try {
            // Refuses to overwrite an existing key, so deleteKey must run before generating again.
            if (keyStore.containsAlias(alias)) {
                throw new PKIException(new IllegalStateException("Key already exists, call logout() first."));
            }
        } catch (KeyStoreException e) {
            throw new PKIException(e);
        }
        Locale locale = Locale.getDefault();
        try {
            // The default locale is switched to English only while the key is generated, and the
            // finally block restores it even if generation throws.
            Locale.setDefault(Locale.ENGLISH);
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            // An invalid distinguished name makes X500Principal throw IllegalArgumentException,
            // which is not among the caught types and escapes unwrapped.
            X500Principal principal = new X500Principal(dn);
            GregorianCalendar gregorianCalendar = new GregorianCalendar();
            // Both the certificate expiry and the key validity end are set to one year from now.
            gregorianCalendar.add(Calendar.YEAR, 1);

            // The key is 2048 bits and uses PKCS#1 padding with SHA-256 for signing and verifying,
            // and PKCS#1 padding for encrypting and decrypting. It can be used only within 30
            // seconds after the user authenticates.
            generator.initialize(
                    new KeyGenParameterSpec.Builder(
                            alias,
                            KeyProperties.PURPOSE_ENCRYPT
                                    | KeyProperties.PURPOSE_SIGN
                                    | KeyProperties.PURPOSE_DECRYPT
                                    | KeyProperties.PURPOSE_VERIFY)
                            .setDigests(KeyProperties.DIGEST_SHA256)
                            .setKeySize(2048)
                            .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                            .setCertificateSerialNumber(serialNumber)
                            .setCertificateNotAfter(gregorianCalendar.getTime())
                            .setCertificateSubject(principal)
                            .setUserAuthenticationRequired(true)
                            .setUserAuthenticationValidityDurationSeconds(30)
                            .setKeyValidityEnd(gregorianCalendar.getTime())
                            .build());

            return generator.generateKeyPair();
        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
            throw new PKIException(e);
        } finally {
            Locale.setDefault(locale);
        }
    }

    public void importCertificate(String base64Cert)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        // Accepts either bare Base64 or PEM text, because the markers and line separators are
        // removed before decoding.
        base64Cert = base64Cert.replaceAll("-----BEGIN CERTIFICATE-----", "")
                .replaceAll("-----END CERTIFICATE-----", "")
                .replaceAll(LINE_SEPARATOR, "");
        byte[] decoded = Base64.decode(base64Cert);

        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

        InputStream in = new ByteArrayInputStream(decoded);
        X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(in);
        // The existing private key is stored again with a chain holding only the new certificate,
        // so getKeyPair afterwards returns this certificate's public key.
        Key key = keyStore.getKey(alias, null);
        keyStore.setKeyEntry(alias, key, null, new Certificate[]{certificate});
    }
}
