/*
 * Sets up an ECDH key agreement with a public key stored in the app assets, then encrypts strings
 * with the result. The constructor reads the asset bytes and calls deriveSharedSecret, which makes
 * a fresh key pair on a fixed prime-field curve. It keeps the Base64 form of the generated public
 * point and a 16-byte key cut from the SHA-1 hash of the shared secret. encrypt runs AES in padded
 * CBC mode with that key and returns Base64 text. Callers reach a shared object through
 * getInstance, which needs the static instance to be assigned first.
 */
package com.lorrilin.liveness;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.BlockCipher;
import org.spongycastle.crypto.CipherParameters;
import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.agreement.ECDHBasicAgreement;
import org.spongycastle.crypto.digests.SHA1Digest;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.generators.ECKeyPairGenerator;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.AsymmetricKeyParameter;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.crypto.params.ECKeyGenerationParameters;
import org.spongycastle.crypto.params.ECPrivateKeyParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.math.ec.ECCurve;
import org.spongycastle.math.ec.ECPoint;
import org.spongycastle.util.encoders.Base64;

/**
 * This EccEncryptor class is a Singleton class.
 * The instance has to be set before {@link #getInstance()} is used.
 * <p>
 * Note: The public.key.ecc.secret file should be in assets folder.
 */
public final class EccEncryptor {

    /**
     * Shared object that getInstance returns; getInstance throws IllegalArgumentException while
     * this is null.
     */
    public static EccEncryptor instance;
    /**
     * A 16-byte AES key, taken from the first 16 bytes of the SHA-1 hash of the ECDH secret.
     */
    public final byte[] sharedKey;
    /**
     * Base64 text of this instance's generated public point, which the peer needs in order to
     * derive the same key.
     */
    public final String encodedPublicKey;

    /**
     * Every construction generates a new key pair, so two instances hold different shared keys
     * even when they read the same asset.
     */
    public EccEncryptor(@NonNull Context context) throws IOException {
        byte[] appPublicKey = readAssetBytes(context);
        Object[] publicKeyAndSharedKey = deriveSharedSecret(appPublicKey);
        encodedPublicKey = (String) publicKeyAndSharedKey[0];
        sharedKey = (byte[]) publicKeyAndSharedKey[1];
    }


    /**
     * Returns the instance
     *
     * @return {@link EccEncryptor}
     */
    public static EccEncryptor getInstance() {
        if (instance == null)
            throw new IllegalArgumentException("init() method must call before getInstance()");
        return instance;
    }


    /**
     * Returns Base64 encoded encrypted text.
     *
     * @return {@link String}
     */
    public final String encrypt(@NonNull String data) throws IOException {
        // UTF-8 encoding never returns null, so only an empty string takes the first branch; that
        // branch skips the cipher and encodes a zero-length array.
        byte[] dataBytes = data.getBytes(StandardCharsets.UTF_8);
        byte[] cipherText;
        if (dataBytes == null || dataBytes.length == 0) {
            cipherText = new byte[0];
        } else {
            BlockCipher aesCipher = new AESEngine();
            CBCBlockCipher cbcBlockCipher = new CBCBlockCipher(aesCipher);
            PaddedBufferedBlockCipher paddedBufferedBlockCipher = new PaddedBufferedBlockCipher(cbcBlockCipher);
            // The 16-byte shared key makes this AES-128. The same key is used for every call on
            // this instance.
            CipherParameters ivAndKey = new KeyParameter(sharedKey);
            paddedBufferedBlockCipher.init(true, ivAndKey);

            // This is an upper bound that includes the padding block. For example, 20 input bytes
            // give 32, and 16 input bytes also give 32, because padding adds a full block.
            int minSize = paddedBufferedBlockCipher.getOutputSize(dataBytes.length);
            byte[] outBuf = new byte[minSize];

            // Only whole blocks are written here. The padded cipher holds back the last partial or
            // full block until doFinal.
            int processedLength = paddedBufferedBlockCipher.processBytes(dataBytes, 0, dataBytes.length, outBuf, 0);


            int length = 0;
            try {
                // Writes the held-back block plus padding right after the bytes already produced,
                // so the two counts add up to the ciphertext length.
                length = paddedBufferedBlockCipher.doFinal(outBuf, processedLength);
            } catch (InvalidCipherTextException e) {
                // Failures are reported as IOException, which is the type that EncryptionException
                // wraps.
                throw new IOException(e);
            }
            int cipherTextLength = processedLength + length;
            // Trims the buffer when getOutputSize allowed more room than doFinal used.
            if (cipherTextLength < outBuf.length) {
                cipherText = new byte[cipherTextLength];
                System.arraycopy(outBuf, 0, cipherText, 0, cipherTextLength);
            } else {
                cipherText = outBuf;
            }
        }
        return new String(Base64.encode(cipherText));
    }

    /**
     * Generates a key pair, agrees on a secret with the given public key and returns the encoded
     * client public key and the first 16 bytes of the secret's SHA-1 digest.
     */
    public static Object[] deriveSharedSecret(byte[] appPublicKey) {

        // Prime-field curve built from fixed parameters. The peer's key must be a point on this
        // same curve for the agreement to work.
        ECCurve curve = new ECCurve.Fp(
                new BigInteger("115792089210356248762697446949407573530086143415290314195533631308867097853951"),
                new BigInteger("115792089210356248762697446949407573530086143415290314195533631308867097853948"),
                new BigInteger("41058363725152142129326129780047268409114441015993725554835256314039467401291"));
        ECPoint g = curve.createPoint(
                new BigInteger("48439561293906451759052585252797914202762949526041747995844080717082404635286"),
                new BigInteger("36134250956749795798585127919587881956611106672985015071877198253568414405109"),
                true);
        // Domain parameters combine the curve, the base point g and the group order. Both the
        // generated key pair and the peer key use them.
        ECDomainParameters ecSpec = new ECDomainParameters(
                curve,
                g,
                new BigInteger("115792089210356248762697446949407573529996955224135760342422259061068512044369"));
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        // SecureRandom supplies a new private scalar on each call.
        ECKeyGenerationParameters keygenParams = new ECKeyGenerationParameters(ecSpec, new SecureRandom());
        generator.init(keygenParams);
        AsymmetricCipherKeyPair keypair = generator.generateKeyPair();
        ECPublicKeyParameters publicKey = (ECPublicKeyParameters) keypair.getPublic();


        // Encode the public key to send to the other side
        ECPoint clientPublicKey = curve.createPoint(
                publicKey.getQ().getX().toBigInteger(),
                publicKey.getQ().getY().toBigInteger(),
                true
        );
        String encodedPubKey = new String(Base64.encode(clientPublicKey.getEncoded()));

        // appPublicKey must hold an encoded point on this curve, or decodePoint rejects it.
        ECPublicKeyParameters agreementKey = new ECPublicKeyParameters(
                curve.decodePoint(appPublicKey), ecSpec);
        AsymmetricKeyParameter privKey = keypair.getPrivate();
        int bitLength = 128;
        byte[] result = new byte[bitLength / 8];

        ECDHBasicAgreement agreement = new ECDHBasicAgreement();
        agreement.init(privKey);

        ECDomainParameters param = ((ECPrivateKeyParameters) privKey).getParameters();
        // Byte length of the field elements, rounded up. For example, a 521-bit field gives (521 +
        // 7) / 8 = 66 bytes.
        int sz = (param.getCurve().getFieldSize() + 7) / 8;
        BigInteger k = agreement.calculateAgreement(agreementKey);
        // BigInteger.toByteArray gives big-endian two's complement. It may carry an extra leading
        // zero sign byte, or be shorter when the value has leading zero bytes.
        byte[] bb = k.toByteArray();

        // Normalises the secret to exactly sz bytes. For example, with sz = 32, a 33-byte array
        // starting with 0 drops that byte, and a 31-byte array is copied to offset 1 behind one
        // zero byte.
        if (bb[0] == 0) {
            if (bb.length - 1 > sz) {
                throw new IllegalArgumentException("Standard length exceeded for value");
            }
            byte[] tmp = new byte[sz];
            System.arraycopy(bb, 1, tmp, sz - (bb.length - 1), bb.length - 1);
            bb = tmp;
        } else if (bb.length != sz) {
            if (bb.length > sz) {
                throw new IllegalArgumentException("Standard length exceeded for value");
            }

            byte[] tmp = new byte[sz];
            System.arraycopy(bb, 0, tmp, (sz - bb.length), bb.length);
            bb = tmp;
        }
        // SHA-1 yields 20 bytes; only the first 16 go into the result.
        SHA1Digest sh = new SHA1Digest();
        sh.update(bb, 0, bb.length);
        byte[] shasum = new byte[sh.getDigestSize()];
        sh.doFinal(shasum, 0);
        int bytes = bitLength / 8;
        System.arraycopy(shasum, 0, result, 0, bytes);
        // The order matters: the constructor casts element 0 to String and element 1 to byte[].
        return new Object[]{encodedPubKey, result};
    }

    /**
     * Reads the public key file from assets
     */
    @NonNull
    public static byte[] readAssetBytes(Context context) throws IOException {

        // Opens the asset named public.key.ecc.secret. The buffer is sized from available(), and
        // try-with-resources closes the stream even when reading throws.
        try (InputStream in = context.getAssets().open("public.key.ecc.secret")) {
            int size = in.available();
            byte[] buffer = new byte[size];
            in.read(buffer, 0, size);
            return buffer;
        }
    }
}
