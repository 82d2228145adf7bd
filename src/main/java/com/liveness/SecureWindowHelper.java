/*
 * Marks the window of a context's hosting activity with FLAG_SECURE in two steps. getFlags unwraps
 * the context to its activity and pairs its window with the flag. apply then sets that flag, and
 * does nothing when no activity was found.
 */
package com.liveness;

import android.app.Activity;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.lorrilin.liveness.ActivityUtils;

/**
 * Keeps the result screens out of screenshots and the recent-apps preview
 */
public final class SecureWindowHelper {

    public static final class Flags {
        @Nullable
        public final Window window;
        public final int flags;

        public Flags(@Nullable Window window, int flags) {
            this.window = window;
            this.flags = flags;
        }
    }

    public static Flags getFlags(@Nullable Context context) {
        Activity activity = ActivityUtils.findActivity(context);
        return new Flags(activity == null ? null : activity.getWindow(), WindowManager.LayoutParams.FLAG_SECURE);
    }

    public static void apply(Flags flags) {
        if (flags.window != null) {
            // Passing the flag as its own mask changes that bit only.
            flags.window.setFlags(flags.flags, flags.flags);
        }
    }
}
