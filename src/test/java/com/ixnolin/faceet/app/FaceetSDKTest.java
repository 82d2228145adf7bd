/*
 * Checks both FaceetSDK.start forms from a host activity built by Robolectric. Each test reads the
 * intent the host was asked to start for a result, checks the Configuration it carries, then
 * builds AuthenticationActivity from that intent. The activity must finish at once with the
 * refused-licence error. A third test sets test-keys build tags and expects DeviceRootedException
 * from both forms, with nothing started.
 */
package com.ixnolin.faceet.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.ixnolin.faceet.app.activities.AuthenticationActivity;
import com.ixnolin.faceet.core.business.exceptions.DeviceRootedException;
import com.ixnolin.faceet.core.business.models.Configuration;
import com.lorrilin.liveness.InvalidConfigurationException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

/**
 * Jobs 1 and 2 from a host activity: both FaceetSDK.start forms start AuthenticationActivity for a result, and the
 * activity, whose licence check stays in force, answers with the refused-licence error.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceetSDKTest {
    /**
     * National code passed to every start call.
     */
    private static final String SSN = "0012345679";

    @After
    public void tearDown() {
        // Clears the static image one form sets, so it cannot leak into the next test.
        AuthenticationActivity.resizedImage = null;
    }

    /** Starts the activity the host was asked to start and returns what it set as its result. */
    private static ShadowActivity runStarted(Activity host, ShadowActivity.IntentForResult started) {
        assertEquals(AuthenticationActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(FaceetSDK.REQUEST_CODE, started.requestCode);
        ActivityController<AuthenticationActivity> controller = Robolectric.buildActivity(AuthenticationActivity.class, started.intent).setup();
        ShadowActivity shadow = shadowOf(controller.get());
        assertTrue(controller.get().isFinishing());
        return shadow;
    }

    /**
     * A refused licence ends as RESULT_CANCELED, with ERROR_CODE holding
     * InvalidConfigurationException's code as a string, and with the static resized image cleared.
     */
    private static void assertRefusedLicence(ShadowActivity authentication) {
        assertEquals(Activity.RESULT_CANCELED, authentication.getResultCode());
        Intent result = authentication.getResultIntent();
        assertEquals(Integer.toString(new InvalidConfigurationException().getCode()), result.getStringExtra(AuthenticationActivity.ERROR_CODE));
        assertNull(AuthenticationActivity.resizedImage);
    }

    @Test
    public void startByPictureStartsAuthenticationWithTheResizedPictureAndTheLicenceIsRefused() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // A 4:3 picture of 1200 x 900, which is 1,080,000 pixels, well above the 300,000-pixel
        // limit checked below.
        Bitmap picture = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);

        FaceetSDK.start(host, SSN, picture, "not-a-licence", "token", null);

        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        Configuration configuration = started.intent.getParcelableExtra(AuthenticationActivity.CONFIGURATION);
        assertEquals(SSN, configuration.getSsn());
        // The picture form passes an empty serial number.
        assertEquals("", configuration.getSerialNumber());
        assertEquals("not-a-licence", configuration.getLicense());
        // A null service type in this form ends as "AUTHENTICATION" in the configuration.
        assertEquals("AUTHENTICATION", configuration.getServiceType());
        Bitmap resized = AuthenticationActivity.resizedImage;
        // The picture is handed over through the static field, not the intent, and must be shrunk
        // to at most 300,000 pixels; for example, 632 x 474 = 299,568 would pass.
        assertTrue(resized.getWidth() * resized.getHeight() <= 300_000);
        // The shrunk picture keeps its 4:3 ratio within 0.01.
        assertEquals(4f / 3f, (float) resized.getWidth() / resized.getHeight(), 0.01f);

        assertRefusedLicence(runStarted(host, started));
    }

    @Test
    public void startBySerialStartsAuthenticationWithTheSerialAndTheLicenceIsRefused() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        // The serial form, here with service type "EID", which the configuration keeps as given.
        FaceetSDK.start(host, SSN, "0J12345678", "not-a-licence", "token", "EID");

        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        Configuration configuration = started.intent.getParcelableExtra(AuthenticationActivity.CONFIGURATION);
        assertEquals("0J12345678", configuration.getSerialNumber());
        assertEquals("EID", configuration.getServiceType());
        // The serial form sets no picture.
        assertNull(AuthenticationActivity.resizedImage);

        assertRefusedLicence(runStarted(host, started));
    }

    @Test
    public void aRootedDeviceIsRefusedBeforeAnythingStarts() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Build tags of "test-keys" are what FaceetSDK treats as a rooted device.
        ShadowBuild.setTags("test-keys");

        assertThrows(DeviceRootedException.class, () -> FaceetSDK.start(host, SSN, "0J12345678", "licence", null, null));
        assertThrows(DeviceRootedException.class, () -> FaceetSDK.start(host, SSN, Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), "licence", null, null));
        // Both calls throw before starting anything, so the host has no started activity.
        assertNull(shadowOf(host).getNextStartedActivityForResult());
    }
}
