/*
 * Registers this library's native modules with React Native. createNativeModules builds one
 * instance each of six modules, all bound to the same application context, and createViewManagers
 * contributes none.
 */
package com.lorvelix.utils;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.lorvelix.utils.checkVpnStatus.CheckVpnStatusModule;
import com.lorvelix.utils.credentials.CredentialModule;
import com.lorvelix.utils.deviceCheck.DeviceCheckModule;
import com.lorvelix.utils.encryptionModule.EncryptionModule;
import com.lorvelix.utils.faceet.FaceetModule;
import com.lorvelix.utils.recorder.RecorderModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class UtilsPackage implements ReactPackage {

    @NonNull
    @Override
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        // Arrays.asList gives a fixed-size list, so adding a module means adding it to this call.
        return Arrays.asList(
                new CheckVpnStatusModule(reactContext),
                new CredentialModule(reactContext),
                new DeviceCheckModule(reactContext),
                new EncryptionModule(reactContext),
                new FaceetModule(reactContext),
                new RecorderModule(reactContext));
    }

    @NonNull
    @Override
    public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
        // No custom views are exposed, hence the empty list.
        return Collections.emptyList();
    }
}
