package com.lorrilin.liveness;

import android.content.Context;

import com.airbnb.lottie.Lottie;
import com.airbnb.lottie.LottieConfig;

import java.io.File;

/**
 * Sets up Lottie, which draws the capture animations, before the camera oval inflates them
 */
public final class LivenessInitializer {

    public static LottieConfig prepare(Context context) {
        File cacheDir = new File(context.getApplicationContext().getCacheDir(), "lottie_network_cache");
        return new LottieConfig.Builder()
                .setNetworkCacheDir(cacheDir)
                .build();
    }

    public static void init(LottieConfig config) {
        Lottie.initialize(config);
    }
}
