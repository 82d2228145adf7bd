/*
 * The example: a host app, run under Robolectric, that calls the SDK's public entry points with what stubs/
 * provides (the backend on loopback, the key store, the TensorFlow Lite stand-in) and prints what comes back.
 * Run: mvn -B test -Dtest=ExampleHost -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.ixnolin.example;

import android.app.Application;

import com.ixnolin.faceet.core.business.models.Configuration;
import com.ixnolin.faceet.core.business.models.Mode;
import com.ixnolin.stub.LivenessEndpoints;
import com.ixnolin.stub.StubServer;
import com.lorrilin.liveness.LicenseValidator;
import com.lorrilin.liveness.LivenessAnalyzer;
import com.lorrilin.liveness.LivenessDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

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
}
