/*
 * Wraps an AndroidX BiometricPrompt for one activity. The constructor builds the manager, the
 * prompt and its text. authenticate first asks the manager whether weak biometrics or a device
 * credential can be used. Each known failure status becomes a BiometricException with a number;
 * otherwise the prompt is shown. Results go to the callback passed in, run on the main-thread
 * executor.
 */
package com.telvotec.enrollment;

import android.app.Activity;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.ixnolin.faceet.eid.business.exceptions.BiometricException;

public final class BiometricAuthenticator {

    public final BiometricManager biometricManager;
    public final BiometricPrompt biometricPrompt;
    public final BiometricPrompt.PromptInfo promptInfo;

    public BiometricAuthenticator(
            Activity activity,
            BiometricPrompt.AuthenticationCallback authenticationCallback,
            String title,
            String subTitle,
            String description
    ) {
        biometricManager = BiometricManager.from(activity);
        // The cast requires a FragmentActivity; any other Activity throws ClassCastException here.
        biometricPrompt = new BiometricPrompt((FragmentActivity) activity,
                ContextCompat.getMainExecutor(activity), authenticationCallback);
        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle(subTitle)
                .setDescription(description)
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK
                        | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                .build();
    }

    public final void authenticate() throws BiometricException {
        // This is the same authenticator set as promptInfo, so the check reflects what the prompt
        // will accept.
        switch (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK
                | BiometricManager.Authenticators.DEVICE_CREDENTIAL)) {
            case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED:
            case BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED:
            case BiometricManager.BIOMETRIC_STATUS_UNKNOWN:
                // These three statuses share the number 3.
                throw new BiometricException("General error occurred during biometric checking", 3);
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                throw new BiometricException("Biometric features are currently unavailable", 1);
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                throw new BiometricException("No biometric has been enrolled", 2);
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                throw new BiometricException("No biometric features available on this device", 0);
            default:
                // Any other status, including success, shows the prompt; the outcome arrives later
                // through the callback, not as a return value.
                biometricPrompt.authenticate(promptInfo);
        }
    }

}
