/*
 * Exercises CredentialModule.checkDeviceCredentials with a keyguard the test marks secure or not.
 * When the keyguard is secure, the module starts the confirm-credential screen for result, and the
 * test settles the promise by feeding that result back through ReactHost.onActivityResult. When it
 * is not secure, the promise rejects and no screen is started.
 */
package com.lorvelix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;

import com.ixnolin.example.ReactHost;
import com.lorvelix.utils.credentials.CredentialModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CredentialModuleTest {

    private Activity activity;
    private ReactHost host;
    private CredentialModule module;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new ReactHost(activity);
        module = host.module(new UtilsPackage(), "CredentialModule");
        // Every test starts from a secure lock screen; deviceWithoutLockScreenRejects turns it off
        // again on its own.
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
    }

    @Test
    public void confirmCredentialScreenResolvesOk() {
        ReactHost.Result result = ReactHost.call(module::checkDeviceCredentials);

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Only the action's prefix is checked; 101 is asserted so that the onActivityResult calls
        // can answer with the same request code.
        assertTrue(started.intent.getAction().startsWith("android.app.action.CONFIRM_DEVICE_CREDENTIAL"));
        assertEquals(101, started.requestCode);
        host.onActivityResult(activity, 101, Activity.RESULT_OK, null);
        assertEquals("OK", result.value);
    }

    @Test
    public void cancelRejects() {
        ReactHost.Result result = ReactHost.call(module::checkDeviceCredentials);

        // No screen is inspected here: a cancelled result for request 101 alone decides the
        // rejection code.
        host.onActivityResult(activity, 101, Activity.RESULT_CANCELED, null);

        assertTrue(result.rejected);
        assertEquals("authenticationFailed", result.code);
    }

    @Test
    public void deviceWithoutLockScreenRejects() {
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);

        ReactHost.Result result = ReactHost.call(module::checkDeviceCredentials);

        assertEquals("deviceCredentialFailed", result.code);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
