package com.ixnolin.faceet.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import com.ixnolin.faceet.app.activities.AuthenticationActivity;
import com.ixnolin.faceet.core.app.activities.FaceetBaseActivity;
import com.ixnolin.faceet.core.business.exceptions.DeviceRootedException;
import com.ixnolin.faceet.core.business.models.Configuration;
import com.ixnolin.faceet.core.utils.ImageUtils;
import com.ixnolin.faceet.core.utils.RootDetector;

/**
 * <p>
 * Faceet SDK class
 * <p>
 * This class handles logic to run Faceet SDK
 */
public final class FaceetSDK {

    /**
     * Faceet SDK request code. Must be used in onActivityResult method
     */
    public static final int REQUEST_CODE = 1001;

    /**
     * start Faceet SDK to authenticate customer
     *
     * @param sourceActivity      current activity that call Faceet SDK to get request code & set result to it
     * @param ssn                 customer ssn
     * @param customerImage       customer image, resized before being compared
     * @param licenseKey          faceet license key
     * @param authenticationToken faceet authentication token
     * @param mode                Faceet mode, "AUTHENTICATION" when null
     */
    public static void start(Activity sourceActivity, String ssn, Bitmap customerImage,
                             String licenseKey, @Nullable String authenticationToken, @Nullable String mode) throws DeviceRootedException {
        // The root check runs before anything else, so on a rooted device no configuration is
        // built and no activity starts.
        if (RootDetector.isDeviceRooted(sourceActivity))
            throw new DeviceRootedException();
        // A null mode falls back to "AUTHENTICATION".
        if (mode == null)
            mode = "AUTHENTICATION";
        // The picture flow has no serial number, so an empty one is passed.
        Configuration configuration = new Configuration(ssn, "", licenseKey, authenticationToken, mode);
        Intent intent = new Intent(sourceActivity, AuthenticationActivity.class);
        intent.putExtra(FaceetBaseActivity.CONFIGURATION, configuration);
        // The picture is not put in the intent; it goes through a static field. LivenessListener
        // takes the picture request whenever this field is non-null. The 0.3f factor is passed to
        // ImageUtils as given.
        AuthenticationActivity.resizedImage = ImageUtils.resizeImageToDesiredResolution(customerImage, 0.3f);
        // The outcome comes back to sourceActivity's onActivityResult under REQUEST_CODE.
        sourceActivity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * start Faceet SDK to authenticate customer
     *
     * @param sourceActivity      current activity that call Faceet SDK to get request code & set result to it
     * @param ssn                 customer ssn
     * @param serialNumber        serial number sent along with the ssn
     * @param licenseKey          faceet license key
     * @param authenticationToken faceet authentication token
     * @param mode                Faceet mode, "AUTHENTICATION" when null
     */
    public static void start(Activity sourceActivity, String ssn, String serialNumber,
                             String licenseKey, @Nullable String authenticationToken, @Nullable String mode) throws DeviceRootedException {
        // Same order as the picture overload: root check, mode default, then launch.
        if (RootDetector.isDeviceRooted(sourceActivity))
            throw new DeviceRootedException();
        if (mode == null)
            mode = "AUTHENTICATION";
        Configuration configuration = new Configuration(ssn, serialNumber, licenseKey, authenticationToken, mode);
        Intent intent = new Intent(sourceActivity, AuthenticationActivity.class);
        intent.putExtra(FaceetBaseActivity.CONFIGURATION, configuration);
        // resizedImage is not set here, so LivenessListener takes the ssn and serial number
        // request as long as the field is null.
        sourceActivity.startActivityForResult(intent, REQUEST_CODE);
    }

}
