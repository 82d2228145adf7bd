/*
 * Drives RecorderModule's start, getAmplitude and stop through ReactHost on Robolectric's
 * MediaRecorder shadow. It covers a normal recording whose file the test writes itself, a recorder
 * whose stop throws, and calls made without any start.
 */
package com.lorvelix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.media.MediaRecorder;

import com.ixnolin.example.ReactHost;
import com.lorvelix.utils.recorder.RecorderModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class RecorderModuleTest {

    private Activity activity;
    private RecorderModule module;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new ReactHost(activity).module(new UtilsPackage(), "RecorderModule");
    }

    @Test
    public void stopReturnsTheRecordingAsBase64AndDeletesIt() throws Exception {
        // start resolves true for a recording named voice-1; stop then returns the content of
        // cacheDir/voice-1.aac, which is why the file is written at that path.
        assertEquals(true, ReactHost.call(p -> module.start("voice-1", p)).value);
        // the microphone's part: ShadowMediaRecorder writes no file
        File recording = new File(activity.getCacheDir(), "voice-1.aac");
        // The content matters only as bytes that stop must return unchanged in base64.
        byte[] audio = {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'M', '4', 'A', ' ', 0x21, 0x10, 0x04};
        Files.write(recording.toPath(), audio);

        // The shadow recorder reports an amplitude of 0.
        assertEquals(0, ReactHost.call(module::getAmplitude).value);
        ReactHost.Result stopped = ReactHost.call(module::stop);

        assertEquals("{\"content\": \"" + Base64.getEncoder().encodeToString(audio) + "\"}", stopped.value);
        // stop resolves a JSON string with the base64 under content and deletes the recording
        // file.
        assertFalse(recording.exists());
    }

    @Test
    @Config(shadows = ShadowRecorderWithoutAudio.class)
    public void stopBeforeAnyAudioReleasesTheRecorder() {
        assertEquals(true, ReactHost.call(p -> module.start("voice-2", p)).value);

        assertEquals("Recorder Stop Failed", ReactHost.call(module::stop).code);
        // The recorder is released even though stop threw, and getAmplitude afterwards rejects
        // just as it does before any start.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, ShadowRecorderWithoutAudio.stopped.getState());
        assertEquals("Recorder Get Amp Failed", ReactHost.call(module::getAmplitude).code);
    }

    @Test
    public void stopAndAmplitudeWithoutStartReject() {
        assertEquals("Recorder Stop Failed", ReactHost.call(module::stop).code);
        assertEquals("Recorder Get Amp Failed", ReactHost.call(module::getAmplitude).code);
    }

    /** The device's recorder stopped before it captured any audio: MediaRecorder.stop throws. */
    @Implements(MediaRecorder.class)
    public static class ShadowRecorderWithoutAudio extends ShadowMediaRecorder {
        /**
         * Set by stop before it throws, so the test can reach the shadow of the recorder the
         * module created and check its state.
         */
        static ShadowRecorderWithoutAudio stopped;

        @Implementation
        @Override
        protected void stop() {
            stopped = this;
            throw new RuntimeException("stop failed.");
        }
    }
}
