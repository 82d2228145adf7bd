package com.lorrilin.liveness;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import androidx.annotation.Nullable;

public final class ActivityUtils {

    /**
     * Unwraps the given context down to the activity that hosts it, or null when there is none
     */
    @Nullable
    public static Activity findActivity(@Nullable Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Whether the activity is there and still usable (neither finishing nor destroyed)
     */
    public static boolean checkActivity(@Nullable Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
