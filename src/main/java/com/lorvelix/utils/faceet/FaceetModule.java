/*
 * Bridges a native eID SDK into React Native. Each @ReactMethod takes strings from JavaScript,
 * calls the SDK and settles the Promise it was given. Enrollment and authentication open SDK
 * screens, so their Promise only confirms the launch. The real outcome arrives later through a
 * one-shot ActivityEventListener, which emits an "onActivityResult" device event to JavaScript and
 * then unregisters itself. Text and PDF signing run on the UI thread and settle the Promise from
 * SDK listener callbacks, while getPublicKey reads the key straight from the Android keystore.
 */
package com.lorvelix.utils.faceet;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.ixnolin.faceet.eid.business.exceptions.BiometricException;
import com.ixnolin.faceet.eid.business.exceptions.DeviceRootedException;
import com.ixnolin.faceet.eid.business.exceptions.KeyExpiredException;
import com.ixnolin.faceet.eid.business.exceptions.MelliCodeIsNotValidException;
import com.ixnolin.faceet.eid.business.exceptions.PKIException;
import com.ixnolin.faceet.eid.business.exceptions.UserAlreadyExistsException;
import com.ixnolin.faceet.eid.business.exceptions.UserNotEnrolledException;
import com.ixnolin.faceet.eid.business.exceptions.ValidationException;
import com.ixnolin.faceet.eid.business.models.CertificateType;
import com.ixnolin.faceet.eid.business.models.EtemadInformationDto;
import com.ixnolin.faceet.eid.business.models.NamadInformationDto;
import com.ixnolin.faceet.eid.business.models.SignResult;
import com.ixnolin.faceet.eid.business.models.UserInformation;
import com.ixnolin.faceet.eid.sdk.FaceetEIDSDK;
import com.ixnolin.faceet.eid.sdk.SignListener;
import com.ixnolin.faceet.eid.sdk.SignPdfListener;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FaceetModule extends ReactContextBaseJavaModule {
    /**
     * Static, so the context passed to the most recent constructor is shared by all instances;
     * logOut uses it instead of the current activity.
     */
    private static ReactApplicationContext reactContext;

    /**
     * getPublicKey looks up KEY_ALIAS_IN_KEYSTORE in this keystore provider; if no private-key
     * entry exists under that alias, the Promise is rejected.
     */
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String KEY_ALIAS_IN_KEYSTORE = "TOSAN_FACEET_EID";


    public FaceetModule(ReactApplicationContext reactContext) {
        super(reactContext);
        FaceetModule.reactContext = reactContext;
    }

    @Override
    public Map<String, Object> getConstants() {
        // No constants are exported to JavaScript.
        return new HashMap<>();
    }

    /**
     * certificateType must equal the toString() of CertificateType.NAMAD or
     * CertificateType.ETEMAD, and userInfo is JSON that Gson parses into the matching DTO. Any
     * other type launches no screen, yet the listener is still registered and "OK" is still
     * resolved. The "OK" only means the SDK call returned; JavaScript must wait for the
     * onActivityResult event, which carries is_enrolled and error_code.
     */
    @ReactMethod
    public void enroll(String lang, String userMelliCode, String certificateType, String userInfo, String enrollToken, boolean isEtemad, Promise promise) {

        // setApplicationLocales is run on the UI thread. lang is read as a BCP 47 language tag
        // list, e.g. "en".
        this.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(lang));
            }
        });

        try {

            // The listener ignores results for any other request code and removes itself on the
            // first enrollment result, so each enroll call emits at most one event.
            ActivityEventListener activityEventListener = new ActivityEventListener() {
                @Override
                public void onActivityResult(Activity activity,
                                             int requestCode,
                                             int resultCode,
                                             Intent data) {
                    // 1002 is the request code of the SDK's enrollment screen
                    if (requestCode == FaceetEIDSDK.EID_REQUEST_CODE) {
                        getReactApplicationContext().removeActivityEventListener(this);
                        WritableMap params = Arguments.createMap();
                        params.putString("event", "onActivityResult");
                        params.putInt("requestCode", requestCode);
                        params.putInt("resultCode", resultCode);
                        // Without a result Intent, the event carries only event, requestCode and
                        // resultCode, with no is_enrolled or error_code keys.
                        if (data != null){
                            params.putBoolean("is_enrolled",
                                    data.getExtras().getBoolean("IS_ENROLLED"));

                            params.putString("error_code",
                                    data.getExtras().getString("ERROR_CODE"));
                        }
                        // authenticate emits under the same "onActivityResult" name, so JavaScript
                        // subscribers tell the two flows apart by requestCode.
                        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit("onActivityResult", params);


                        // Sets the locale back to English once the enrollment screen has returned,
                        // replacing the lang set at the start of enroll.
                        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("en"));
                    }
                }

                @Override
                public void onNewIntent(Intent intent) {
                }
            };

            Gson gson = new Gson();

            // Objects.equals makes this an exact, case-sensitive match, and a null certificateType
            // matches neither branch.
            if (Objects.equals(certificateType, CertificateType.NAMAD.toString())) {

                NamadInformationDto userInformation = gson.fromJson(userInfo, NamadInformationDto.class);

                FaceetEIDSDK.enroll(this.getCurrentActivity(),
                        userMelliCode,
                        userInformation,
                        enrollToken);

            } else if (Objects.equals(certificateType, CertificateType.ETEMAD.toString())) {

                EtemadInformationDto etemadInformationDto = gson.fromJson(userInfo, EtemadInformationDto.class);
                // Only the ETEMAD path passes isEtemad to the SDK; the NAMAD path does not read
                // it.
                FaceetEIDSDK.enroll(this.getCurrentActivity(),
                        userMelliCode,
                        etemadInformationDto,
                        enrollToken,
                        isEtemad);

            }

            // Reached only if the SDK call did not throw, so a failed enroll leaves no listener
            // registered.
            getReactApplicationContext().addActivityEventListener(activityEventListener);
            promise.resolve("OK");

        } catch (BiometricException e) {
            // Each SDK exception sets English again and rejects with its own code that JavaScript
            // can switch on. A PKIException is reported as "deviceSecurity" here, not "signError".
            getCurrentActivity().runOnUiThread(() -> AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("en")));
            promise.reject("biometricError", e.getMessage());
        } catch (PKIException e) {
            getCurrentActivity().runOnUiThread(() -> AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("en")));
            promise.reject("deviceSecurity", e.getMessage());
        } catch (UserAlreadyExistsException e) {
            getCurrentActivity().runOnUiThread(() -> AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("en")));
            promise.reject("userAlreadyExistError", e.getMessage());
        } catch (MelliCodeIsNotValidException e) {
            getCurrentActivity().runOnUiThread(() -> AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("en")));
            promise.reject("melliCodeIsNotValidError", e.getMessage());
        } catch (DeviceRootedException e) {
            getCurrentActivity().runOnUiThread(() -> AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("en")));
            promise.reject("deviceRootedError", e.getMessage());
        } catch (ValidationException e) {
            getCurrentActivity().runOnUiThread(() -> AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("en")));
            promise.reject("validationException", e.getMessage());
        }
    }

    /**
     * Resolves the strings "true" or "false" rather than a boolean. CertificateType.valueOf
     * accepts only an exact constant name. A PKIException is reported as signError with the fixed
     * message "No Certificate" instead of the exception's own message.
     */
    @ReactMethod
    public void isEnroll(@NonNull final String certificateType, final Promise promise) {
        try {
            boolean enrolled = FaceetEIDSDK.isEnroll(this.getCurrentActivity(), CertificateType.valueOf(certificateType));
            if (enrolled) {
                promise.resolve("true");
            } else {
                promise.resolve("false");
            }
        } catch (PKIException e) {
            promise.reject("signError", "No Certificate");
        } catch (DeviceRootedException e) {
            promise.reject("deviceRootedError", e.getMessage());
        }
    }

    @ReactMethod
    public void logOut(String certificateType, Promise promise) {
        try {

            // Uses the static context rather than the current activity. Every exception becomes
            // logoutError, including the IllegalArgumentException that valueOf throws for an
            // unknown type name.
            FaceetEIDSDK.logout(reactContext, CertificateType.valueOf(certificateType));
            promise.resolve("OK");
        } catch (Exception e) {
            promise.reject("logoutError", e.getMessage());
        }

    }

    /**
     * Copies five fields of the stored user into a JavaScript map. If the SDK returns no user, the
     * Promise resolves null rather than rejecting.
     */
    @ReactMethod
    public void getUser(Promise promise) {
        try {
            UserInformation user =
                    FaceetEIDSDK.getUser(this.getCurrentActivity());

            if (user != null) {
                WritableMap userMap = Arguments.createMap();

                userMap.putString("phoneNumber", user.getPhoneNumber());
                userMap.putString("nationalCode", user.getNationalCode());
                userMap.putString("address", user.getAddress());
                userMap.putString("postalCode", user.getPostalCode());
                userMap.putString("traceId", user.getTraceId());
                promise.resolve(userMap);
            } else promise.resolve(null);
        } catch (DeviceRootedException e) {
            promise.reject("deviceRootedError", e.getMessage());
        }
    }

    /**
     * Uses the same two-step pattern as enroll. Resolving "true" only means the authentication
     * call returned. The outcome arrives in the onActivityResult event, which carries
     * is_authenticated, authenticate_reference_token and error_code.
     */
    @ReactMethod
    public void authenticate(String lang, String melliCode, String authenticateReferenceToken, Promise promise) {
        this.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(lang));
            }
        });


        ActivityEventListener activityEventListener = new ActivityEventListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                // 1001 is the request code of the SDK's authentication screen
                if (requestCode == FaceetEIDSDK.AUTHENTICATION_REQUEST_CODE) {
                    // Removed on the first matching result, so each authenticate call produces at
                    // most one event.
                    getReactApplicationContext().removeActivityEventListener(this);
                    WritableMap params = Arguments.createMap();
                    params.putString("event", "onActivityResult");
                    params.putInt("requestCode", requestCode);
                    params.putInt("resultCode", resultCode);
                    if (data != null){
                        params.putBoolean("is_authenticated", data.getExtras().getBoolean("IS_AUTHENTICATED"));
                        params.putString("authenticate_reference_token", data.getExtras().getString("AUTHENTICATION_REFERENCE_TOKEN"));
                        params.putString("error_code", data.getExtras().getString("ERROR_CODE"));

                    }
                    getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("onActivityResult", params);

                }


            }

            @Override
            public void onNewIntent(Intent intent) {
            }

        };
        try {

            // The last argument is passed as null. The listener below is registered only if this
            // call did not throw.
            FaceetEIDSDK.authenticate(this.getCurrentActivity(),
                    melliCode, authenticateReferenceToken, null);
            getReactApplicationContext().addActivityEventListener(activityEventListener);
            promise.resolve("true");

        } catch (MelliCodeIsNotValidException e) {
            promise.reject("melliCodeIsNotValidError", e.getMessage());
        } catch (DeviceRootedException e) {
            promise.reject("deviceRootedError", e.getMessage());
        }


    }

    /**
     * Signs text with the key of the named certificate type. The whole SDK call runs on the UI
     * thread, and the Promise is settled either from the catch blocks or from the SignListener. On
     * success, JavaScript receives a map with signedText and signedTextWithNationalCode.
     */
    @ReactMethod
    public void sign(String text, String fullName, String certificate, Promise promise) {

        this.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Errors reported later by the listener map to signError, biometricError and
                    // expireError. Exceptions thrown by the call itself are mapped in the catch
                    // blocks below.
                    FaceetEIDSDK.sign
                            (getCurrentActivity(),
                                    text,
                                    CertificateType.valueOf(certificate),
                                    new SignListener() {
                                        @Override
                                        public void onSignedText(SignResult signResult) {
                                            WritableMap signMap = Arguments.createMap();
                                            signMap.putString("signedText", signResult.getSignedText());
                                            signMap.putString("signedTextWithNationalCode", signResult.getSignedTextWithNationalCode());
                                            promise.resolve(signMap);
                                        }

                                        @Override
                                        public void onError(PKIException pkiException) {
                                            promise.reject("signError", pkiException.getMessage());
                                        }

                                        @Override
                                        public void onBiometricError(BiometricException e) {
                                            promise.reject("biometricError", e.getMessage());
                                        }

                                        @Override
                                        public void onKeyExpired(KeyExpiredException e) {
                                            promise.reject("expireError", e.getMessage());
                                        }
                                    });
                } catch (DeviceRootedException e) {
                    promise.reject("deviceRootedError", e.getMessage());
                } catch (UserNotEnrolledException e) {
                    promise.reject("userNotEnrolledException", e.getMessage());
                } catch (PKIException e) {
                    promise.reject("signError", e.getMessage());
                }
            }
        });
    }

    /**
     * base64PDFJsonList is a JSON array of Base64-encoded PDFs. The signed files come back through
     * onComplete as a list, which is serialized back to a JSON array string. JavaScript therefore
     * has to parse the resolved value.
     */
    @ReactMethod
    public void signPdf(String base64PDFJsonList, String fullName, String certificate, Promise promise) {

        this.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Gson gson = new Gson();
                    // With the raw ArrayList.class, Gson builds elements from whatever JSON types
                    // appear; an array of JSON strings yields Strings.
                    List<String> pdfBase64List = gson.fromJson(base64PDFJsonList, ArrayList.class);
                    FaceetEIDSDK.signPdf
                            (getCurrentActivity(),
                                    pdfBase64List,
                                    CertificateType.valueOf(certificate),
                                    new SignPdfListener() {

                                        @Override
                                        public void onComplete(List<String> signedFileListInBase64) {
                                            Gson gson = new Gson();
                                            String gsonString = gson.toJson(signedFileListInBase64);
                                            promise.resolve(gsonString);
                                        }

                                        @Override
                                        public void onError(PKIException pkiException) {
                                            promise.reject("signError", pkiException.getMessage());

                                        }

                                        // Per-file results are not forwarded, and only the
                                        // complete list from onComplete resolves the Promise.
                                        @Override
                                        public void onNext(String base64Pdf) {
                                        }

                                        @Override
                                        public void onBiometricError(BiometricException e) {
                                            promise.reject("biometricError", e.getMessage());
                                        }

                                        @Override
                                        public void onKeyExpired(KeyExpiredException e) {
                                            promise.reject("expireError", e.getMessage());
                                        }
                                    });
                } catch (DeviceRootedException e) {
                    promise.reject("deviceRootedError", e.getMessage());
                } catch (UserNotEnrolledException e) {
                    promise.reject("userNotEnrolledException", e.getMessage());
                } catch (PKIException e) {
                    // A PKIException thrown here rejects with "PKIException", while the listener's
                    // onError uses "signError", so JavaScript sees both codes for PKI failures.
                    promise.reject("PKIException", e.getMessage());

                }
            }
        });
    }

    /**
     * Resolves the public key of the certificate stored with the private key under the alias. The
     * key is sent as its encoded form (X.509 SubjectPublicKeyInfo for standard keys) in Base64,
     * kept on one line by NO_WRAP.
     */
    @ReactMethod
    public void getPublicKey(Promise promise) {
        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            // The Android keystore must be loaded before any lookup; with it, load takes null
            // instead of a stream.
            keyStore.load(null);
            // Passes no protection parameter; a missing alias returns null, which fails the
            // instanceof check below.
            final KeyStore.Entry entry = keyStore.getEntry(KEY_ALIAS_IN_KEYSTORE, null);
            if (entry instanceof KeyStore.PrivateKeyEntry) {
                String publicKey = Base64.encodeToString(((KeyStore.PrivateKeyEntry) entry).getCertificate().getPublicKey().getEncoded(), Base64.NO_WRAP);
                promise.resolve(publicKey);
            } else {
                // A missing alias and an entry that is not a private-key entry both end here.
                promise.reject(new CertificateException("Certificate is not exist"));
            }
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException | UnrecoverableEntryException e) {
            promise.reject(e);
        }
    }

    @NonNull
    @Override
    public String getName() {
        // JavaScript reaches this module as NativeModules.FaceetModule, so changing this string
        // breaks those lookups.
        return "FaceetModule";
    }
}
