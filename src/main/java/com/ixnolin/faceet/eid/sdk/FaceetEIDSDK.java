package com.ixnolin.faceet.eid.sdk;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telvotec.enrollment.CertificateInfo;
import com.telvotec.enrollment.CertificateStore;
import com.telvotec.enrollment.CertificateProviderFactory;
import com.telvotec.enrollment.KeyStoreManager;
import com.telvotec.enrollment.NationalCodeValidator;
import com.telvotec.enrollment.PhoneNumberValidator;
import com.telvotec.enrollment.RegisterRepository;
import com.telvotec.enrollment.SignPdfCallback;
import com.telvotec.enrollment.SignTextCallback;
import com.telvotec.enrollment.StorageManager;
import com.telvotec.enrollment.UserInfoProvider;
import com.orhanobut.hawk.Hawk;
import com.ixnolin.faceet.core.utils.RootDetector;
import com.ixnolin.faceet.eid.app.activities.EIDAuthenticateActivity;
import com.ixnolin.faceet.eid.app.activities.EIDBaseActivity;
import com.ixnolin.faceet.eid.app.activities.EIDEnrollActivity;
import com.ixnolin.faceet.eid.business.exceptions.BiometricException;
import com.ixnolin.faceet.eid.business.exceptions.DeviceRootedException;
import com.ixnolin.faceet.eid.business.exceptions.MelliCodeIsNotValidException;
import com.ixnolin.faceet.eid.business.exceptions.PKIException;
import com.ixnolin.faceet.eid.business.exceptions.UserAlreadyExistsException;
import com.ixnolin.faceet.eid.business.exceptions.UserNotEnrolledException;
import com.ixnolin.faceet.eid.business.exceptions.ValidationException;
import com.ixnolin.faceet.eid.business.models.CertificateType;
import com.ixnolin.faceet.eid.business.models.EtemadInformationDto;
import com.ixnolin.faceet.eid.business.models.NamadInformationDto;
import com.ixnolin.faceet.eid.business.models.ServiceType;
import com.ixnolin.faceet.eid.business.models.UserInformation;

import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.List;

/**
 * Main SDK class for eID (Electronic Identity) operations.
 * Provides APIs for user registration, authentication, and digital signing.
 */
public final class FaceetEIDSDK {

    /** Request code for authentication result. */
    public static final int AUTHENTICATION_REQUEST_CODE = 1001;

    /** Request code for registration result. */
    public static final int EID_REQUEST_CODE = 1002;

    /**
     * Initiates the enrollment process for a new user.
     *
     * @param activity the calling activity
     * @param token token for authentication
     * @param registerInformationDto user registration information
     * @param defaultMobileNumber default mobile number for phone number validation
     * @param defineCustomerWithEtemadFlag flag indicating if customer should be defined with Etemad certificate
     * @throws BiometricException if the device has no secure lock screen
     * @throws PKIException if the key store check fails
     * @throws UserAlreadyExistsException if user is already registered
     * @throws MelliCodeIsNotValidException if national code is invalid
     * @throws DeviceRootedException if device is rooted
     * @throws ValidationException if the information is invalid or the phone number is missing
     */
    public static void enroll(Activity activity,
                              String token,
                              EtemadInformationDto registerInformationDto,
                              @Nullable String defaultMobileNumber,
                              boolean defineCustomerWithEtemadFlag)
            throws BiometricException, PKIException, UserAlreadyExistsException,
            MelliCodeIsNotValidException, DeviceRootedException, ValidationException {

        // The root check comes first, so nothing is validated, stored or started on a rooted
        // device.
        if (RootDetector.isDeviceRooted(activity)) {
            throw new DeviceRootedException();
        }

        // Validate registerInformationDto
        registerInformationDto.validate();

        String nationalCode = registerInformationDto.getNationalCode();
        // Validate national code if provided
        if (nationalCode != null && !NationalCodeValidator.isValid(nationalCode)) {
            throw new MelliCodeIsNotValidException();
        }
        if (defaultMobileNumber != null && !(defaultMobileNumber.isEmpty()) && !PhoneNumberValidator.isValid(PhoneNumberValidator.normalize(registerInformationDto.getPhoneNumber()))) {
            throw new ValidationException("phone number should be provided");
        }

        // The certificate type is always ETEMAD here. The flag only chooses the service type sent
        // in the configuration.
        CertificateType certificateType = CertificateType.ETEMAD;

        // Check if user has already registered
        if (isEnroll(activity, certificateType)) {
            throw new UserAlreadyExistsException();
        }

        // Check that the device has a secure lock screen
        KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        // isDeviceSecure is also true for a PIN, pattern or password, not only biometrics. The
        // error code reports "none enrolled" either way.
        if (!keyguardManager.isDeviceSecure()) {
            throw new BiometricException("No biometric has been enrolled", BiometricException.BIOMETRIC_ERROR_NONE_ENROLLED);
        }

        // This clears user info left in the static field by an earlier flow before a new one
        // starts.
        UserInfoProvider.getInstance();
        UserInfoProvider.userInfo = null;

        String serviceType;
        if (defineCustomerWithEtemadFlag) {
            serviceType = ServiceType.DEFINE_CUSTOMER_WITH_ETEMAD_CERTIFICATE.name();
        } else {
            serviceType = ServiceType.ISSUE_SMART_TRUST_CERTIFICATE.name();
        }

        EIDBaseActivity.Configuration configuration = new EIDBaseActivity.Configuration(
                token,
                defaultMobileNumber, serviceType);

        Intent intent = new Intent(activity, EIDEnrollActivity.class);
        intent.putExtra(EIDBaseActivity.CONFIGURATION, configuration);
        intent.putExtra(EIDEnrollActivity.CERTIFICATE_TYPE, certificateType);

        // The address is read but not part of the certificate request
        registerInformationDto.getAddress();
        // The request reaches the enroll flow through the shared repository, not the intent. It is
        // set just before the activity starts, and any later enroll or authenticate call
        // overwrites it. Father name and Shahab code are null for Etemad.
        RegisterRepository.instance.pendingRequest =
                new CertificateInfo(registerInformationDto.getPersianFirstName(),
                        registerInformationDto.getPersianLastName(),
                        null,
                        registerInformationDto.getEmail(),
                        null,
                        registerInformationDto.getPhoneNumber(),
                        registerInformationDto.getNationalCode());

        // The result comes back to the caller's onActivityResult under EID_REQUEST_CODE, the same
        // code the Namad overload uses.
        activity.startActivityForResult(intent, EID_REQUEST_CODE);
    }

    /**
     * Initiates the Namad enrollment process for a new user.
     *
     * @param activity the calling activity
     * @param token token for authentication
     * @param registerInformationDto Namad user registration information
     * @param defaultMobileNumber default mobile number for phone number validation
     * @throws BiometricException if the device has no secure lock screen
     * @throws PKIException if the key store check fails
     * @throws UserAlreadyExistsException if user is already registered
     * @throws MelliCodeIsNotValidException if national code is invalid
     * @throws DeviceRootedException if device is rooted
     * @throws ValidationException if the information is invalid or the phone number is missing
     */
    public static void enroll(Activity activity,
                              String token,
                              NamadInformationDto registerInformationDto,
                              @Nullable String defaultMobileNumber)

            throws BiometricException, PKIException, UserAlreadyExistsException,
            MelliCodeIsNotValidException, DeviceRootedException, ValidationException {

        if (RootDetector.isDeviceRooted(activity)) {
            throw new DeviceRootedException();
        }

        // Validate registerInformationDto
        registerInformationDto.validate();

        String nationalCode = registerInformationDto.getNationalCode();
        // Validate national code if provided
        if (nationalCode != null && !NationalCodeValidator.isValid(nationalCode)) {
            throw new MelliCodeIsNotValidException();
        }
        if (defaultMobileNumber != null && !(defaultMobileNumber.isEmpty()) && !PhoneNumberValidator.isValid(PhoneNumberValidator.normalize(registerInformationDto.getPhoneNumber()))) {
            throw new ValidationException("phone number should be provided");
        }

        // This overload always enrolls NAMAD, and the ETEMAD overload always enrolls ETEMAD.
        // Enrolling one type does not block enrolling the other.
        CertificateType certificateType = CertificateType.NAMAD;

        // Check if user has already registered
        if (isEnroll(activity, certificateType)) {
            throw new UserAlreadyExistsException();
        }

        // Check that the device has a secure lock screen
        KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        if (!keyguardManager.isDeviceSecure()) {
            throw new BiometricException("No biometric has been enrolled", BiometricException.BIOMETRIC_ERROR_NONE_ENROLLED);
        }

        UserInfoProvider.getInstance();
        UserInfoProvider.userInfo = null;

        // Namad has a single service type, so there is no flag in this overload.
        String serviceType = ServiceType.ISSUE_NAMAD_CERTIFICATE.name();

        EIDBaseActivity.Configuration configuration = new EIDBaseActivity.Configuration(
                token,
                defaultMobileNumber, serviceType);

        Intent intent = new Intent(activity, EIDEnrollActivity.class);
        intent.putExtra(EIDBaseActivity.CONFIGURATION, configuration);
        intent.putExtra(EIDEnrollActivity.CERTIFICATE_TYPE, certificateType);

        // The address is read but not part of the certificate request
        registerInformationDto.getAddress();
        // Unlike the Etemad request, this one carries the father name and Shahab code.
        RegisterRepository.instance.pendingRequest =
                new CertificateInfo(registerInformationDto.getPersianFirstName(),
                        registerInformationDto.getPersianLastName(),
                        registerInformationDto.getPersianFatherName(),
                        registerInformationDto.getEmail(),
                        registerInformationDto.getShahabCode(),
                        registerInformationDto.getPhoneNumber(),
                        registerInformationDto.getNationalCode());

        activity.startActivityForResult(intent, EID_REQUEST_CODE);
    }

    /**
     * Initiates the authentication process for a user.
     *
     * @param activity the calling activity
     * @param token token for authentication
     * @param melliCode user's national code
     * @param defaultMobileNumber default mobile number for phone number validation
     * @throws DeviceRootedException if device is rooted
     * @throws MelliCodeIsNotValidException if national code is invalid
     */
    public static void authenticate(Activity activity,
                                    String token,
                                    @Nullable String melliCode,
                                    @Nullable String defaultMobileNumber)
            throws DeviceRootedException, MelliCodeIsNotValidException {

        if (RootDetector.isDeviceRooted(activity)) {
            throw new DeviceRootedException();
        }

        // Validate national code if provided
        if (melliCode != null && !NationalCodeValidator.isValid(melliCode)) {
            throw new MelliCodeIsNotValidException();
        }

        UserInfoProvider.getInstance();
        UserInfoProvider.userInfo = null;

        EIDBaseActivity.Configuration configuration = new EIDBaseActivity.Configuration(
                token,
                defaultMobileNumber, ServiceType.AUTHENTICATION.name());

        Intent intent = new Intent(activity, EIDAuthenticateActivity.class);
        intent.putExtra(EIDBaseActivity.CONFIGURATION, configuration);

        // Only the national code is carried for authentication, and every other certificate field
        // is null.
        RegisterRepository.instance.pendingRequest =
                new CertificateInfo(null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        melliCode);

        // The result comes back under AUTHENTICATION_REQUEST_CODE, which differs from the enroll
        // code so the caller can tell the two apart.
        activity.startActivityForResult(intent, AUTHENTICATION_REQUEST_CODE);
    }

    /**
     * Signs a text message using the specified certificate type.
     *
     * @param activity the calling activity
     * @param input text to be signed
     * @param certificateType type of certificate to use for signing
     * @param listener callback for signing result
     * @throws DeviceRootedException if device is rooted
     * @throws PKIException if the enrollment check fails
     * @throws UserNotEnrolledException if user is not registered
     */
    public static void sign(Activity activity,
                            String input,
                            CertificateType certificateType,
                            @NonNull SignListener listener)
            throws DeviceRootedException, PKIException, UserNotEnrolledException {

        if (RootDetector.isDeviceRooted(activity)) {
            throw new DeviceRootedException();
        }

        // Only the root and enrollment checks throw to the caller. Failures while starting the
        // signature go to the listener instead.
        if (!isEnroll(activity, certificateType)) {
            throw new UserNotEnrolledException();
        }

        try {
            CertificateStore store = CertificateProviderFactory.create(certificateType);
            SignTextCallback callback = new SignTextCallback(activity, listener, store);
            // The callback is attached before startSign so that results reported during signing
            // reach the listener.
            store.listener = callback;
            store.startSign(activity, input);
        } catch (PKIException e) {
            listener.onError(e);
        } catch (BiometricException e) {
            listener.onBiometricError(e);
        }
    }

    /**
     * Signs PDF documents using the specified certificate type.
     *
     * @param activity the calling activity
     * @param pdfListToSign list of PDF documents to be signed
     * @param certificateType type of certificate to use for signing
     * @param listener callback for signing result
     * @throws DeviceRootedException if device is rooted
     * @throws PKIException if the enrollment check fails
     * @throws UserNotEnrolledException if user is not registered
     */
    public static void signPdf(Activity activity,
                               List<String> pdfListToSign,
                               CertificateType certificateType,
                               @NonNull SignPdfListener listener)
            throws DeviceRootedException, PKIException, UserNotEnrolledException {

        if (RootDetector.isDeviceRooted(activity)) {
            throw new DeviceRootedException();
        }

        // The same rule as text signing applies: the pre-checks throw, and errors from
        // startSignPdf are delivered to the listener.
        if (!isEnroll(activity, certificateType)) {
            throw new UserNotEnrolledException();
        }

        try {
            CertificateStore store = CertificateProviderFactory.create(certificateType);
            SignPdfCallback callback = new SignPdfCallback(listener, store, activity);
            // This is attached before startSignPdf for the same reason as in sign.
            store.listener = callback;
            store.startSignPdf(activity, pdfListToSign);
        } catch ( PKIException e) {
            listener.onError(e);
        } catch (BiometricException e) {
            listener.onBiometricError(e);
        }
    }


    /**
     * Retrieves the user's certificate for the specified type.
     *
     * @param context application context
     * @param certificateType type of certificate to retrieve
     * @return user's certificate
     * @throws PKIException if certificate retrieval fails
     * @throws DeviceRootedException if device is rooted
     */
    public static Certificate getCertificate(Context context,
                                             CertificateType certificateType)
            throws PKIException, DeviceRootedException {

        if (RootDetector.isDeviceRooted(context)) {
            throw new DeviceRootedException();
        }

        // This skips the enrollment check that signing performs and reads straight from the key
        // store manager.
        CertificateStore store = CertificateProviderFactory.create(certificateType);
        return store.keyStoreManager.getCertificate();
    }

    /**
     * Deletes the key of the given certificate type and clears the stored user information
     * unless certificates of both types are enrolled.
     *
     * @param context application context
     * @param certificateType type of certificate to remove
     * @throws PKIException if logout operation fails
     * @throws DeviceRootedException if device is rooted
     */
    public static void logout(Context context, CertificateType certificateType)
            throws PKIException, DeviceRootedException {

        if (RootDetector.isDeviceRooted(context)) {
            throw new DeviceRootedException();
        }

        // This is computed before the key is deleted, because deleting the key makes isEnroll
        // false for that type. If both types were enrolled, the user info is kept for the
        // remaining one. If only one or none was enrolled, it is removed.
        boolean anyCertificateInvalid = !(isEnroll(context, CertificateType.ETEMAD) && isEnroll(context, CertificateType.NAMAD));

        CertificateStore store = CertificateProviderFactory.create(certificateType);
        // Only the key of the requested type is deleted. The other type's key is left in place.
        store.keyStoreManager.deleteKey();

        if (anyCertificateInvalid) {
            // StorageManager.getInstance runs before every Hawk access in this class, so keep that
            // order.
            StorageManager.getInstance(context);
            Hawk.delete("USER_INFORMATION_KEY");
        }
    }

    /**
     * Retrieves the current user's information.
     *
     * @param context application context
     * @return user information or null if not available
     * @throws DeviceRootedException if device is rooted
     */
    @Nullable
    public static UserInformation getUser(Context context)
            throws DeviceRootedException {

        if (RootDetector.isDeviceRooted(context)) {
            throw new DeviceRootedException();
        }

        StorageManager.getInstance(context);
        // Returns null when nothing is stored under the key, for example after logout has removed
        // it.
        return Hawk.get("USER_INFORMATION_KEY");
    }

    /**
     * Checks if the user is registered and has valid certificate for the specified type.
     *
     * @param context application context
     * @param certificateType type of certificate to check
     * @return true if user is registered and certificate can be used, false otherwise
     * @throws PKIException if certificate check fails
     * @throws DeviceRootedException if device is rooted
     */
    public static boolean isEnroll(Context context, CertificateType certificateType)
            throws PKIException, DeviceRootedException {

        if (RootDetector.isDeviceRooted(context)) {
            throw new DeviceRootedException();
        }

        StorageManager.getInstance(context);
        // Without stored user information the type counts as not enrolled, whatever the key store
        // holds.
        if (!Hawk.contains("USER_INFORMATION_KEY")) {
            return false;
        }

        KeyStoreManager keyStoreManager = CertificateProviderFactory.create(certificateType).keyStoreManager;
        boolean containsAlias;
        try {
            // A missing key entry means not enrolled. Any KeyStoreException below is rethrown as
            // PKIException.
            if (!keyStoreManager.keyStore.isKeyEntry(keyStoreManager.alias)) {
                return false;
            }
            containsAlias = keyStoreManager.keyStore.containsAlias(keyStoreManager.alias);
        } catch (KeyStoreException e) {
            throw new PKIException(e);
        }
        // Enrolled means all of these hold: stored user info, a key entry under the alias, the
        // alias present, and a valid certificate.
        return containsAlias && CertificateProviderFactory.create(certificateType).hasValidCertificate();
    }
}
