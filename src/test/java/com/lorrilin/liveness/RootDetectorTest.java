/*
 * Checks that RootDetector flips from not rooted to rooted when a root-manager package appears in
 * the application's shadow package manager. It asks the same application before and after the
 * package is added.
 */
package com.lorrilin.liveness;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.ixnolin.faceet.core.utils.RootDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RootDetectorTest {

    @Test
    public void aRootManagerMakesTheDeviceRooted() {
        Application app = RuntimeEnvironment.getApplication();
        // The baseline matters: without it, a detector that always answers true would also pass
        // the second assert.
        assertFalse(RootDetector.isDeviceRooted(app));
        PackageInfo magisk = new PackageInfo();
        magisk.packageName = "com.topjohnwu.magisk";
        shadowOf(app.getPackageManager()).installPackage(magisk);
        assertTrue(RootDetector.isDeviceRooted(app));
    }
}
