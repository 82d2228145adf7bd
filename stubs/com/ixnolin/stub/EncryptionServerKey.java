/*
 * Stand-in for the backend's half of the key that the SDK ships in assets/key.ecc.secret (the React Native
 * EncryptionModule): the server's secp256r1 private key. With the client's public point (what getPublicKey gives)
 * it derives the same AES key as ECCUtil (ECDH, SHA-256 of the shared secret's bytes) and reads and writes the
 * module's AES-GCM format: base64 of a 12-byte IV followed by the ciphertext and its 128-bit tag.
 */
package com.ixnolin.stub;

import org.spongycastle.asn1.sec.SECNamedCurves;
import org.spongycastle.asn1.x9.X9ECParameters;
import org.spongycastle.math.ec.ECPoint;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptionServerKey {

    /** The private scalar whose public point (compressed) is assets/key.ecc.secret. */
    private static final BigInteger PRIVATE_KEY =
            new BigInteger("71103f41c453f15a09e510b1aec4a6e313bc4cf438c4772d0e13e9aa677fa23f", 16);

    private EncryptionServerKey() {
    }

    public static String decrypt(String clientPublicKey, String data) throws GeneralSecurityException {
        byte[] bytes = Base64.getDecoder().decode(data);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, aesKey(clientPublicKey), new GCMParameterSpec(128, bytes, 0, 12));
        return new String(cipher.doFinal(bytes, 12, bytes.length - 12), StandardCharsets.UTF_8);
    }

    public static String encrypt(String clientPublicKey, String text) throws GeneralSecurityException {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, aesKey(clientPublicKey), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(12 + sealed.length).put(iv).put(sealed).array());
    }

    private static SecretKeySpec aesKey(String clientPublicKey) throws GeneralSecurityException {
        X9ECParameters curve = SECNamedCurves.getByName("secp256r1");
        ECPoint client = curve.getCurve().decodePoint(Base64.getDecoder().decode(clientPublicKey));
        BigInteger shared = client.multiply(PRIVATE_KEY).normalize().getAffineXCoord().toBigInteger();
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(shared.toByteArray()), "AES");
    }
}
