/*
 * Decides whether the device looks rooted through three checks, answering true at the first one
 * that finds something: the build's TAGS containing test-keys, any of a fixed list of su-related
 * paths existing, or any of a fixed list of package names being installed. The class holds no
 * state beyond its two constant arrays and has only a private constructor, so isDeviceRooted is
 * its one entry point.
 */
package com.ixnolin.faceet.core.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

/**
 * Tells whether the device is rooted: a build signed with test keys, an su binary in the usual places, or an
 * installed root manager.
 */
public final class RootDetector {

    private static final String[] SU_PATHS = {
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su",
            "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su",
            "/system/xbin/daemonsu", "/sbin/.magisk"
    };

    private static final String[] ROOT_PACKAGES = {
            "com.topjohnwu.magisk", "eu.chainfire.supersu", "com.noshufou.android.su", "com.noshufou.android.su.elite",
            "com.koushikdutta.superuser", "com.thirdparty.superuser", "com.yellowes.su", "com.kingroot.kinguser",
            "com.kingo.root", "com.zhiqupk.root.global"
    };

    private RootDetector() {
    }

    public static boolean isDeviceRooted(Context context) {
        // The || short-circuits, so the Build check runs first, the file probes next and the
        // PackageManager lookups last, and later checks are skipped once one is true.
        return hasTestKeys() || hasSuBinary() || hasRootPackage(context);
    }

    private static boolean hasTestKeys() {
        // Build.TAGS can be null, so it is checked before contains is called.
        return Build.TAGS != null && Build.TAGS.contains("test-keys");
    }

    private static boolean hasSuBinary() {
        for (String path : SU_PATHS) {
            // Only existence is tested, never contents, so an APK, a binary or a directory at any
            // listed path counts.
            if (new File(path).exists())
                return true;
        }
        return false;
    }

    private static boolean hasRootPackage(Context context) {
        PackageManager packageManager = context.getPackageManager();
        for (String packageName : ROOT_PACKAGES) {
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // so reaching the return means this name is installed; the empty catch moves on to
                // the next name.
                packageManager.getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return false;
    }
}
