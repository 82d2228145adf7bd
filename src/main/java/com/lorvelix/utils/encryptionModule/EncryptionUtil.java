/*
 * Encrypts and decrypts UTF-8 strings with AES-GCM under the shared key cached by ECCUtil, using a
 * Base64 string of the 12-byte IV followed by ciphertext and 128-bit tag. ECCUtil.init must have
 * run first.
 */
package com.lorvelix.utils.encryptionModule;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.util.encoders.Base64;

public class EncryptionUtil {

    public static String encrypt(String data) throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding", "SC");
        SecretKeySpec sks = new SecretKeySpec(ECCUtil._generatedKey.getSharedKey(), "AES");
        byte[] iv = new byte[12];
        // A fresh random IV per call keeps GCM from reusing an IV under the same key.
        new SecureRandom().nextBytes(iv);
        c.init(Cipher.ENCRYPT_MODE, sks, new GCMParameterSpec(128, iv));
        byte[] cipherText = c.doFinal(data.getBytes(StandardCharsets.UTF_8));
        // Layout is IV then ciphertext with tag appended; a 5-byte message gives 12 + 5 + 16 = 33
        // bytes before Base64.
        ByteBuffer bb = ByteBuffer.allocate(iv.length + cipherText.length);
        bb.put(iv);
        bb.put(cipherText);
        return new String(Base64.encode(bb.array()));
    }


    public static String decryptByGCM(String data) throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding", "SC");
        SecretKeySpec sks = new SecretKeySpec(ECCUtil._generatedKey.getSharedKey(), "AES");
        byte[] decodeData = Base64.decode(data);
        int ivLength = 12;
        // The IV is read from the first 12 bytes and the rest is decrypted; a wrong key or altered
        // data fails the tag check and throws.
        c.init(Cipher.DECRYPT_MODE, sks, new GCMParameterSpec(128, decodeData, 0, ivLength));
        return new String(c.doFinal(decodeData, ivLength, decodeData.length - ivLength), StandardCharsets.UTF_8);
    }
}
