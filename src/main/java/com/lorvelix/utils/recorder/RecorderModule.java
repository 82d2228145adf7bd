/*
 * Records microphone audio to a cache file with MediaRecorder and returns it to JavaScript over
 * the React Native bridge as Base64. start builds the file path and the recorder, stop finishes
 * and reads back that same file, and getAmplitude samples the live recorder. All three share the
 * recorder and filePath fields, so start must succeed before the others have anything to act on.
 * Each failure rejects the promise instead of throwing.
 */
package com.lorvelix.utils.recorder;

import android.media.MediaRecorder;
import android.os.Build;
import android.util.Base64;

import androidx.annotation.RequiresApi;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class RecorderModule extends ReactContextBaseJavaModule {
    private MediaRecorder recorder = null;
    private String filePath;

    private final String FILE_EXT = ".aac";
    /**
     * Field initializers run after the super(reactContext) call, so the context is already set
     * when the cache directory is read here.
     */
    private final String BASE_PATH = getReactApplicationContext().getCacheDir() + File.separator;

    public RecorderModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @ReactMethod
    public void start(String audioId, Promise promise) {
        try {
            // filePath is kept in a field because stop reads and deletes this file without
            // receiving the id.
            filePath = BASE_PATH + audioId + FILE_EXT;
            File file = new File(filePath);

            // A recorder left over from an earlier start is released before it is replaced, so its
            // native resources are freed.
            if (recorder != null) recorder.release();
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioEncodingBitRate(128_000);
            recorder.setAudioSamplingRate(44_100);
            recorder.setAudioChannels(1);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                recorder.setOutputFile(filePath);
            } else {
                recorder.setOutputFile(file);
            }
            recorder.prepare();
            recorder.start();
            promise.resolve(true);
        } catch (Exception e) {
            // On failure the half-built recorder is released and cleared, so a later stop or
            // getAmplitude rejects rather than using it.
            if (recorder != null) recorder.release();
            recorder = null;
            promise.reject("Recorder Start Failed", e);
        }
    }

    @ReactMethod
    public void stop(Promise promise) {
        try {
            recorder.stop();
            recorder.release();
            recorder = null;
            File file = new File(filePath);
            // NO_WRAP keeps the Base64 on one line, so it can be spliced into the JSON string
            // below without line breaks.
            String base64 = Base64.encodeToString(FileUtils.readFileToByteArray(file), Base64.NO_WRAP);
            FileUtils.forceDelete(file);
            promise.resolve("{\"content\": \"" + base64 + "\"}");
        } catch (Exception e) {
            if (recorder != null) recorder.release();
            recorder = null;
            promise.reject("Recorder Stop Failed", e);
        }
    }

    @ReactMethod
    public void getAmplitude(Promise promise) {
        try {
            double ref = 0.00002;
            // Scale the peak amplitude, then express it in decibels relative to ref
            double amp = recorder.getMaxAmplitude() / 51805.5336;
            // A zero peak gives log10(0), which is negative infinity, so it falls to the else
            // branch and resolves 0.
            double db = 20 * Math.log10(amp / ref);

            if (db > 0) {
                promise.resolve(db);
            } else {
                promise.resolve(0);
            }
        } catch (Exception e) {
            promise.reject("Recorder Get Amp Failed", e);
        }
    }

    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> map = new HashMap<>();
        map.put("DEFAULT_FORMAT", "AAC");
        return map;
    }

    @Override
    public String getName() {
        return "RecorderModule";
    }
}
