/*
 * The example: a host app, run under Robolectric, that calls the SDK's public entry points with what stubs/
 * provides (the backend on loopback, the key store, the TensorFlow Lite stand-in) and prints what comes back.
 * Run: mvn -B test -Dtest=ExampleHost -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.ixnolin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import com.ixnolin.faceet.app.FaceetSDK;
import com.ixnolin.faceet.app.activities.AuthenticationActivity;
import com.ixnolin.faceet.core.business.models.Configuration;
import com.ixnolin.faceet.core.business.models.Mode;
import com.ixnolin.stub.LivenessEndpoints;
import com.ixnolin.stub.StubServer;
import com.lorrilin.liveness.LicenseValidator;
import com.lorrilin.liveness.LivenessAnalyzer;
import com.lorrilin.liveness.LivenessDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /**
     * Jobs 1-2 behind the licence check: the liveness engine on drawn camera frames (a face coming closer through
     * the 3D zones), then the liveness request to the stub backend.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void liveness() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StubServer server = new StubServer();
        LivenessEndpoints endpoints = LivenessEndpoints.mount(server);
        try {
            LivenessDriver.reset(app);
            String licence = LivenessDriver.licence(server.url());
            System.out.println("liveness: licence accepted by LicenseValidator: " + LicenseValidator.isValid(licence));
            LivenessAnalyzer analyzer = new LivenessAnalyzer(app, Mode.MODE_3D);
            LivenessDriver.capture(analyzer);
            System.out.println("liveness: capture stage " + analyzer.phaseLiveData.getValue());
            LivenessDriver.Outcome outcome = new LivenessDriver.Outcome();
            LivenessDriver.viewModel(app, Mode.MODE_3D, outcome)
                    .analyze(new Configuration("0012345678", licence, null, "AUTHENTICATION"), outcome::onError);
            LivenessDriver.await(() -> outcome.done);
            System.out.println("liveness: result " + (outcome.result == null ? null : outcome.result.getResult())
                    + ", token " + (outcome.result == null ? null : outcome.result.getToken())
                    + ", local failures " + outcome.failures + ", error " + outcome.error
                    + ", server's token for the national code " + endpoints.livenessToken("0012345678"));
        } finally {
            server.stop();
        }
    }


    /**
     * Jobs 1 and 2: FaceetSDK.start by picture and by national code and card serial. The licence is readable and
     * points at the stub server, but no one here holds the issuer's key: the licence check refuses it and
     * AuthenticationActivity answers RESULT_CANCELED with the error code.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void faceetAuthentication() throws Exception {
        StubServer server = new StubServer();
        try {
            String payload = "{\"apiKey\":\"example\",\"apiUrl\":\"" + server.url() + "\",\"domain\":\"127.0.0.1\",\"pin\":\"sha256/none\"}";
            String licence = Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + ".bm90LXNpZ25lZA==";
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            Bitmap customerImage = Bitmap.createBitmap(800, 1000, Bitmap.Config.ARGB_8888);
            customerImage.eraseColor(Color.LTGRAY);

            for (String form : new String[]{"by picture", "by national code and card serial"}) {
                if (form.equals("by picture"))
                    FaceetSDK.start(host, "0012345679", customerImage, licence, "commission-token", null);
                else
                    FaceetSDK.start(host, "0012345679", "0J12345678", licence, "commission-token", null);
                // run the activity the host was asked to start, as Android would, and print its result
                ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
                ShadowActivity shadow = shadowOf(Robolectric.buildActivity(AuthenticationActivity.class, started.intent).setup().get());
                Intent result = shadow.getResultIntent();
                System.out.println("FaceetSDK.start " + form + ": started " + started.intent.getComponent().getShortClassName()
                        + " for request " + started.requestCode + "; result " + (shadow.getResultCode() == Activity.RESULT_OK
                        ? "OK, IS_AUTHENTICATED=" + result.getBooleanExtra(AuthenticationActivity.IS_AUTHENTICATED, false)
                        + ", AUTHENTICATION_REFERENCE_TOKEN=" + result.getStringExtra(AuthenticationActivity.AUTHENTICATION_REFERENCE_TOKEN)
                        : "CANCELED, ERROR_CODE=" + result.getStringExtra(AuthenticationActivity.ERROR_CODE)
                        + ", ERROR_MESSAGE=" + result.getStringExtra(AuthenticationActivity.ERROR_MESSAGE)));
            }
        } finally {
            server.stop();
        }
    }
}
