/*
 * Derives a symmetric key by ECDH between a fresh secp256r1 key pair and a server public key
 * bundled as an app asset. init loads the asset; generateSharedKey makes the pair, computes the
 * agreement, hashes it with SHA-256 and pairs the result with the compressed client public key in
 * a Response cached in the static _generatedKey. Only the first init computes anything; later
 * calls reuse the cached keys, which EncryptionUtil reads directly.
 */
package com.lorvelix.utils.encryptionModule;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;

import org.apache.commons.io.IOUtils;
import org.spongycastle.crypto.Digest;
import org.spongycastle.crypto.agreement.ECDHBasicAgreement;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.crypto.params.ECPrivateKeyParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.crypto.util.PrivateKeyFactory;
import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.jce.interfaces.ECPublicKey;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.jce.spec.ECNamedCurveParameterSpec;
import org.spongycastle.math.ec.ECCurve;
import org.spongycastle.util.encoders.Base64;

public class ECCUtil {

    public ECCUtil() {
    }

    /**
     * Shared by all instances and set once per process; null until init succeeds.
     */
    public static Response _generatedKey;


    public void init(Context context) throws IOException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        if (_generatedKey == null) {
            String serverPublic = loadPublicKey(context);
            _generatedKey = generateSharedKey(serverPublic);
        }
    }

    public final String loadPublicKey(Context context) throws IOException {
        // Reads the asset's raw bytes and re-encodes them as Base64, which calculateAgreement
        // decodes back to an encoded curve point.
        try (InputStream is = context.getAssets().open("key.ecc.secret")) {
            int size = is.available();
            byte[] buffer = new byte[size];
            IOUtils.readFully(is, buffer);
            return Base64.toBase64String(buffer);
        }
    }


    public static Response generateSharedKey(String serverPublicKey) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException, IOException {
        // Registering the provider makes the "SC" name available to generateKeyPair and to the AES
        // cipher in EncryptionUtil.
        Security.addProvider(new BouncyCastleProvider());
        KeyPair keyPair = generateKeyPair();
        BigInteger agreement = calculateAgreement(serverPublicKey, keyPair);
        byte[] key = deriveHashedKey(agreement);
        String pub = extractClientPublicKey(keyPair);
        return new Response(key, pub);
    }


    public static BigInteger calculateAgreement(String serverPublicKey, KeyPair keyPair) throws IOException {
        ECPrivateKeyParameters privateKey;
        // The private key is re-parsed into lightweight-API parameters so its curve can decode the
        // server point; the server key must therefore be a point on the same curve.
        privateKey = (ECPrivateKeyParameters) PrivateKeyFactory.createKey(keyPair.getPrivate().getEncoded());
        ECCurve curve = privateKey.getParameters().getCurve();
        ECDomainParameters params = privateKey.getParameters();
        org.spongycastle.math.ec.ECPoint point = curve.decodePoint(Base64.decode(serverPublicKey));
        ECPublicKeyParameters pubKey = new ECPublicKeyParameters(point, params);
        ECDHBasicAgreement agree = new ECDHBasicAgreement();
        agree.init(privateKey);
        return agree.calculateAgreement(pubKey);

    }


    public static String extractClientPublicKey(KeyPair keyPair) {
        ECPublicKey clientPublic = (ECPublicKey) keyPair.getPublic();
        // getEncoded(true) gives the 33-byte compressed point form, Base64-encoded for JavaScript.
        return new String(Base64.encode(clientPublic.getQ().getEncoded(true)));
    }


    public static KeyPair generateKeyPair() throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ECDH", "SC");
        ECNamedCurveParameterSpec gParamSpec = ECNamedCurveTable.getParameterSpec("secp256r1");
        generator.initialize(gParamSpec);
        return generator.generateKeyPair();
    }


    public static byte[] deriveHashedKey(BigInteger z) {
        // The agreement's two's-complement bytes are hashed, producing the 32-byte key that
        // EncryptionUtil uses for AES.
        byte[] in = z.toByteArray();
        Digest digest = new SHA256Digest();
        byte[] out = new byte[digest.getDigestSize()];
        digest.update(in, 0, in.length);
        digest.doFinal(out, 0);
        return out;
    }
}
