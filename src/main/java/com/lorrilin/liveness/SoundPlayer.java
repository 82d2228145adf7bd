/*
 * Plays raw audio resources through a single MediaPlayer. Each play call releases the previous
 * player before creating and starting a new one, and every player uses the shared media audio
 * attributes.
 */
package com.lorrilin.liveness;

import android.media.AudioAttributes;
import android.media.MediaPlayer;

import androidx.annotation.NonNull;
import androidx.annotation.RawRes;
import androidx.fragment.app.FragmentActivity;

public final class SoundPlayer {

    public static final AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_MEDIA).build();
    public MediaPlayer mediaPlayer;

    public final void play(@NonNull FragmentActivity activity, @RawRes int resId) {
        if (mediaPlayer != null)
            mediaPlayer.release();
        mediaPlayer = MediaPlayer.create(activity, resId);
        mediaPlayer.setAudioAttributes(audioAttributes);
        mediaPlayer.start();
    }
}
