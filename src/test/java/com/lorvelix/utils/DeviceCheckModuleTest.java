/*
 * Runs DeviceCheckModule's root checks against a device the test shapes: fake su and mount
 * commands registered through ReactHost.command, a build fingerprint set on ShadowBuild, an
 * installed package, and two paths, one created and one not. Each check resolves true when it
 * finds nothing and false on a hit. Every list argument is passed as base64 of comma-joined items.
 * Registered commands belong to ReactHost rather than to one test, so both setUp and tearDown
 * clear them.
 */
package com.lorvelix.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.ixnolin.example.ReactHost;
import com.lorvelix.utils.deviceCheck.DeviceCheckModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/** su and mount are what the test puts on the device's PATH (ReactHost.command); nothing else is found. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCheckModuleTest {

    /**
     * Shell script whose output mimics mount with three echo lines; the options of the /system
     * line are left as %s so each test formats them to ro or rw.
     */
    private static final String MOUNTS = "echo '/dev/block/dm-0 on / type ext4 (ro,seclabel,relatime)'\n"
            + "echo 'tmpfs on /dev type tmpfs (rw,seclabel,nosuid,relatime)'\n"
            + "echo '/dev/block/dm-1 on /system type ext4 (%s,seclabel,relatime)'";

    private Activity activity;
    private DeviceCheckModule module;
    private File present;
    private File missing;

    @Before
    public void setUp() throws Exception {
        ReactHost.clearCommands();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new ReactHost(activity).module(new UtilsPackage(), "DeviceCheckModule");
        // present gets a few bytes written so it exists as a file; missing sits under filesDir the
        // same way but is never created.
        present = new File(activity.getFilesDir(), "xbin/su");
        present.getParentFile().mkdirs();
        Files.write(present.toPath(), new byte[]{0x7f, 'E', 'L', 'F'});
        missing = new File(activity.getFilesDir(), "sbin/su");
    }

    @After
    public void tearDown() {
        ReactHost.clearCommands();
    }

    @Test
    public void cleanDevicePassesEveryCheck() throws Exception {
        // No su command is registered here, so checkSU finds nothing and passes.
        ReactHost.command("mount", String.format(MOUNTS, "ro"));
        ShadowBuild.setFingerprint("google/sdk_gphone64_x86_64/emu64x:14/UE1A.230829.036/10857105:user/release-keys");

        assertEquals(true, ReactHost.call(module::checkSU).value);
        assertEquals(true, ReactHost.call(p -> module.checkBuildFingerprint(list("test-keys", "lineage"), p)).value);
        // Both listed paths are mounted ro by the formatted script, so neither counts as writable.
        assertEquals(true, ReactHost.call(p -> module.writablePath(list("/system", "/"), p)).value);
        assertEquals(true, ReactHost.call(p -> module.dangerousPackages(list("com.topjohnwu.magisk"), p)).value);
        assertEquals(true, ReactHost.call(p -> module.dangerousFiles(list(missing.getPath()), p)).value);
    }

    @Test
    public void rootedDeviceFailsEveryCheck() throws Exception {
        ReactHost.command("su", "exit 0");
        ReactHost.command("mount", String.format(MOUNTS, "rw"));
        ShadowBuild.setFingerprint("lineage/lineage_x86_64/x86_64:14/UQ1A/eng.build:userdebug/test-keys");
        PackageInfo magisk = new PackageInfo();
        magisk.packageName = "com.topjohnwu.magisk";
        magisk.applicationInfo = new ApplicationInfo();
        magisk.applicationInfo.packageName = magisk.packageName;
        shadowOf(activity.getPackageManager()).installPackage(magisk);

        assertEquals(false, ReactHost.call(module::checkSU).value);
        assertEquals(false, ReactHost.call(p -> module.checkBuildFingerprint(list("samsung", "test-keys"), p)).value);
        assertEquals(false, ReactHost.call(p -> module.writablePath(list("/system"), p)).value);
        // The first listed package is not installed; false still follows from the second, so one
        // hit fails the check, as with the fingerprint list above.
        assertEquals(false, ReactHost.call(p -> module.dangerousPackages(list("eu.chainfire.supersu", "com.topjohnwu.magisk"), p)).value);
        assertEquals(false, ReactHost.call(p -> module.dangerousFiles(list(missing.getPath(), present.getPath()), p)).value);
    }

    @Test(timeout = 30000)
    public void suThatOpensAShellIsFoundWithoutWaitingOnIt() throws Exception {
        // This su never exits on its own; the 30-second timeout turns a checkSU that waits for it
        // into a failure instead of a hang.
        ReactHost.command("su", "exec /bin/sh");

        assertEquals(false, ReactHost.call(module::checkSU).value);
    }

    @Test
    public void listsThatAreNotBase64AndAMissingMountReject() {
        assertEquals("Failed ", ReactHost.call(p -> module.checkBuildFingerprint("not base64!", p)).code);
        assertEquals("Failed ", ReactHost.call(p -> module.writablePath("not base64!", p)).code);
        assertEquals("Failed ", ReactHost.call(p -> module.dangerousPackages("not base64!", p)).code);
        assertEquals("Failed ", ReactHost.call(p -> module.dangerousFiles("not base64!", p)).code);
        // No mount command is registered in this test, so writablePath has no mount output to read
        // and rejects with the same code as bad input.
        assertEquals("Failed ", ReactHost.call(p -> module.writablePath(list("/system"), p)).code);
    }

    /**
     * Encodes the comma-joined items as base64 of their UTF-8 bytes; for example, list("a", "b")
     * joins to "a,b", bytes 0x61 0x2C 0x62, which encode to "YSxi".
     */
    private static String list(String... items) {
        return Base64.getEncoder().encodeToString(String.join(",", items).getBytes(StandardCharsets.UTF_8));
    }
}
