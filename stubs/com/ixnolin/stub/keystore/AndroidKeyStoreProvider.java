/*
 * Stand-in for the device key store: Android's JCA "AndroidKeyStore" provider (absent under Robolectric).
 * A KeyStore over an alias map, an RSA KeyPairGenerator that reads KeyGenParameterSpec (alias, size, subject,
 * serial, certificate validity, key validity end) and self-signs the key's first certificate, and SHA256withRSA
 * signing with its private keys, which refuse with android.security.keystore.KeyExpiredException once the key's
 * validity end has passed on the device clock. Private keys never leave it (getEncoded() is null), as on a device.
 * Installed by the tests and the example with install(), never by the library; install() also empties the store.
 */
package com.ixnolin.stub.keystore;

import android.security.keystore.KeyExpiredException;
import android.security.keystore.KeyGenParameterSpec;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";

    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();
    private static volatile long clockOffsetMillis;

    /**
     * Installs a fresh, empty key store with its clock reset, as Android does: the "AndroidKeyStore" provider
     * (key store, key pair generator) last, and the one that signs with its keys first.
     */
    public static void install() {
        ENTRIES.clear();
        clockOffsetMillis = 0;
        Security.removeProvider(NAME);
        Security.removeProvider(Signing.NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
        Security.insertProviderAt(new Signing(), 1);
    }

    /** Moves the device clock that key validity is checked against (time passing on the device). */
    public static void advanceClock(long millis) {
        clockOffsetMillis += millis;
    }

    static Date now() {
        return new Date(System.currentTimeMillis() + clockOffsetMillis);
    }

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Stand-in for Android's key store");
        // Only RSA key pairs and SHA256withRSA signatures are offered here, whereas Android's key
        // store also generates EC and symmetric keys and signs with other digests and paddings.
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null));
        putService(new Service(this, "KeyPairGenerator", "RSA", RsaGenerator.class.getName(), null, null));
    }

    /** Signatures with the key store's private keys (tried first; other keys go to the other providers). */
    public static final class Signing extends Provider {
        public static final String NAME = "AndroidKeyStoreBCWorkaround";

        public Signing() {
            super(NAME, "1.0", "Stand-in for Android's key store signatures");
            putService(new Service(this, "Signature", "SHA256withRSA", RsaSigner.class.getName(), null,
                    Collections.singletonMap("SupportedKeyClasses", KeyStorePrivateKey.class.getName())));
        }
    }

    static final class Entry {
        final KeyStorePrivateKey key;
        final Certificate[] chain;
        final Date created = new Date();

        Entry(KeyStorePrivateKey key, Certificate[] chain) {
            this.key = key;
            this.chain = chain;
        }
    }

    /** A private key held by the key store: usable for signing here only, until its validity end. */
    public static final class KeyStorePrivateKey implements PrivateKey {
        final PrivateKey inner;
        final Date validityEnd;

        KeyStorePrivateKey(PrivateKey inner, Date validityEnd) {
            this.inner = inner;
            this.validityEnd = validityEnd;
        }

        @Override
        public String getAlgorithm() {
            return inner.getAlgorithm();
        }

        @Override
        public String getFormat() {
            return null;
        }

        @Override
        public byte[] getEncoded() {
            return null;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.chain.clone();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.created;
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : new KeyStore.PrivateKeyEntry(entry.key, entry.chain);
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            // Only keys made by this generator are accepted, whereas Android's key store also
            // imports external private keys given with their certificate chain.
            if (!(key instanceof KeyStorePrivateKey) || chain == null || chain.length == 0) {
                throw new KeyStoreException("Only this key store's own keys with a certificate chain can be stored");
            }
            ENTRIES.put(alias, new Entry((KeyStorePrivateKey) key, chain.clone()));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Keys cannot be imported as bytes");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            // Trusted certificate entries are refused here, and engineIsCertificateEntry is always
            // false, whereas Android's key store stores such certificate-only entries.
            throw new KeyStoreException("Trusted certificate entries are not kept");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Entry> e : ENTRIES.entrySet()) {
                if (e.getValue().chain[0].equals(cert)) {
                    return e.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The device key store cannot be exported");
        }

        /**
         * Any stream is ignored here, whereas Android's key store rejects a non-null stream with
         * IllegalArgumentException.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    public static final class RsaGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new IllegalArgumentException("Initialize with a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) {
                throw new IllegalStateException("Not initialized");
            }
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                generator.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048);
                KeyPair pair = generator.generateKeyPair();
                X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                        new JcaX509v3CertificateBuilder(spec.getCertificateSubject(), spec.getCertificateSerialNumber(),
                                spec.getCertificateNotBefore(), spec.getCertificateNotAfter(),
                                spec.getCertificateSubject(), pair.getPublic())
                                .build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("SunRsaSign")
                                        .build(pair.getPrivate())));
                // Only the origination end is enforced at signing. Validity start, consumption
                // end, purposes and digests in the spec are ignored, whereas Android's key store
                // refuses uses that these settings do not allow.
                KeyStorePrivateKey key = new KeyStorePrivateKey(pair.getPrivate(), spec.getKeyValidityForOriginationEnd());
                ENTRIES.put(spec.getKeystoreAlias(), new Entry(key, new Certificate[]{certificate}));
                return new KeyPair(pair.getPublic(), key);
            } catch (Exception e) {
                throw new IllegalStateException("Key generation failed", e);
            }
        }
    }

    public static final class RsaSigner extends SignatureSpi {
        private Signature signature;

        @Override
        protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
            if (!(privateKey instanceof KeyStorePrivateKey)) {
                throw new InvalidKeyException("Not a key of this key store");
            }
            KeyStorePrivateKey key = (KeyStorePrivateKey) privateKey;
            if (key.validityEnd != null && now().after(key.validityEnd)) {
                throw new KeyExpiredException();
            }
            try {
                signature = Signature.getInstance("SHA256withRSA", "SunRsaSign");
            } catch (Exception e) {
                throw new InvalidKeyException(e);
            }
            signature.initSign(key.inner);
        }

        @Override
        protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
            throw new InvalidKeyException("Verification uses the public key outside the key store");
        }

        @Override
        protected void engineUpdate(byte b) throws SignatureException {
            signature.update(b);
        }

        @Override
        protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
            signature.update(b, off, len);
        }

        @Override
        protected byte[] engineSign() throws SignatureException {
            return signature.sign();
        }

        @Override
        protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
            throw new SignatureException("Verification uses the public key outside the key store");
        }

        @Override
        @Deprecated
        protected void engineSetParameter(String param, Object value) {
            throw new UnsupportedOperationException();
        }

        @Override
        @Deprecated
        protected Object engineGetParameter(String param) {
            throw new UnsupportedOperationException();
        }
    }
}
