/*
 * Exposes the ECDH-derived AES key to JavaScript through three promise methods: encrypt, decrypt
 * and getPublicKey. Each first calls ECCUtil.init, which computes the shared key only once per
 * process, so whichever method runs first triggers key agreement and all later calls use the same
 * key.
 */
package com.lorvelix.utils.encryptionModule;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class EncryptionModule extends ReactContextBaseJavaModule {

    public EncryptionModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        return "EncryptionModule";
    }

    @ReactMethod
    public void encrypt(String msg, Promise promise) {
        try {
            // init must precede EncryptionUtil, which reads ECCUtil._generatedKey without checking
            // for null.
            new ECCUtil().init(getReactApplicationContext());
            String res = EncryptionUtil.encrypt(msg);
            promise.resolve(res);
        } catch (IOException | NoSuchPaddingException | NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
            promise.reject("Encrypt Failed", e);
        }
    }

    @ReactMethod
    public void decrypt(String msg, Promise promise) {
        try {
            new ECCUtil().init(getReactApplicationContext());
            String res = EncryptionUtil.decryptByGCM(msg);
            promise.resolve(res);
        } catch (IOException | NoSuchPaddingException | NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
            promise.reject("Decrypt Failed", e);
        }
    }

    @ReactMethod
    public void getPublicKey(Promise promise) {
        try {
            ECCUtil eccUtil = new ECCUtil();
            eccUtil.init(getReactApplicationContext());
            // Resolves the compressed client public key from the cached Response, so every call in
            // a process returns the same value.
            promise.resolve(ECCUtil._generatedKey.getClientPublicKey());
        } catch (IOException | InvalidAlgorithmParameterException | NoSuchAlgorithmException | NoSuchProviderException e) {
            e.printStackTrace();
            promise.reject("Get Public Key Failed", e);
        }
    }

}
