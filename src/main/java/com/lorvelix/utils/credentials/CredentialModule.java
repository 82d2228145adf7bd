/*
 * Asks the user to confirm the device lock-screen credential and reports the outcome to
 * JavaScript. checkDeviceCredentials builds the confirm intent, then on the UI thread
 * doAuthenticate registers a one-shot activity listener before launching the intent with request
 * code 101; the listener resolves "OK" on RESULT_OK and rejects on any other result.
 */
package com.lorvelix.utils.credentials;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class CredentialModule extends ReactContextBaseJavaModule{
    private static ReactApplicationContext reactContext;
    public CredentialModule(@NonNull ReactApplicationContext reactContext) {
        super(reactContext);
        CredentialModule.reactContext = reactContext;
    }

    @NonNull
    @Override
    public String getName() {
        return "CredentialModule";
    }


    @ReactMethod
    public void checkDeviceCredentials(final Promise promise) {
        Activity currentActivity = getCurrentActivity();
        if (currentActivity == null) {
            promise.reject("deviceCredentialFailed", "Device Credential Failed");
            return;
        }
        KeyguardManager keyguardManager = (KeyguardManager) currentActivity.getSystemService(Context.KEYGUARD_SERVICE);
        // KeyguardManager returns null here when the device has no secure lock screen, which leads
        // to the deviceCredentialFailed rejection below.
        final Intent intent = keyguardManager.createConfirmDeviceCredentialIntent("", "");
        if (intent != null) {
            getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doAuthenticate(promise, intent);
                }
            });
        } else {
            promise.reject("deviceCredentialFailed", "Device Credential Failed");
        }
    }

    private void doAuthenticate(final Promise promise, Intent intent) {
        ActivityEventListener activityEventListener = new ActivityEventListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                // Results for other request codes belong to other callers, so they are ignored and
                // the listener stays registered.
                if (requestCode != 101) return;
                // Removing itself first keeps the listener from settling the same promise again on
                // a later result.
                getReactApplicationContext().removeActivityEventListener(this);
                if (resultCode == Activity.RESULT_OK) {
                    promise.resolve("OK");
                } else
                    promise.reject("authenticationFailed", "Authentication Failed");
            }

            @Override
            public void onNewIntent(Intent intent) {

            }
        };

        try {
            // The listener is added before the activity starts so the result cannot arrive
            // unobserved; if launching throws, it is removed again and the promise rejected.
            getReactApplicationContext().addActivityEventListener(activityEventListener);
            getCurrentActivity().startActivityForResult(intent, 101);
        } catch (Exception e) {
            getReactApplicationContext().removeActivityEventListener(activityEventListener);
            promise.reject("deviceCredentialFailed", "Device Credential Failed");
        }
    }

}
