package com.lorrilin.liveness;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

import androidx.annotation.Nullable;

/**
 * Lets the volume keys of the screens that give voice hints act on the stream {@link SoundPlayer} plays on
 */
public final class ContextHelper {

    @Nullable
    public static Activity wrap(@Nullable Context context) {
        return ActivityUtils.findActivity(context);
    }

    public static void apply(@Nullable Activity activity) {
        if (activity != null) {
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
    }
}
