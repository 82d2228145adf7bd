/*
 * Drives the face-authentication view model end to end against a StubServer. Each test starts from
 * a reset LivenessDriver and a fresh server carrying liveness and match endpoints, and the shared
 * static resized image is cleared afterwards. The authenticate helper captures frames into a
 * LivenessAnalyzer, runs AuthenticationViewModel.analyze, and waits until its result leaves
 * LOADING. A second test calls the liveness API directly through RequestFactory against a
 * BadGateway, checking that a 502 reply arrives as a response.
 */
package com.ixnolin.faceet.app;

import static com.lorrilin.liveness.LivenessDriver.await;
import static com.lorrilin.liveness.LivenessDriver.capture;
import static com.lorrilin.liveness.LivenessDriver.licence;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.authentication.CivilRegistryOutOfServiceException;
import com.ixnolin.faceet.app.activities.AuthenticationActivity;
import com.ixnolin.faceet.app.view_models.AuthenticationViewModel;
import com.ixnolin.faceet.core.business.models.Configuration;
import com.ixnolin.faceet.core.business.models.DataWrapper;
import com.ixnolin.faceet.core.business.models.Mode;
import com.ixnolin.faceet.core.business.models.Result;
import com.ixnolin.faceet.core.business.models.State;
import com.ixnolin.faceet.core.business.helpers.network.RequestFactory;
import com.ixnolin.faceet.core.business.models.network.CameraSizeRequestDto;
import com.ixnolin.faceet.core.business.models.network.Liveness2DRequestDto;
import com.ixnolin.stub.Citizens;
import com.ixnolin.stub.LivenessEndpoints;
import com.ixnolin.stub.MatchEndpoints;
import com.ixnolin.stub.BadGateway;
import com.ixnolin.stub.StubServer;
import com.lorrilin.liveness.LivenessAnalyzer;
import com.lorrilin.liveness.LivenessApi;
import com.lorrilin.liveness.LivenessDriver;
import com.lorrilin.liveness.ResourceState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.UUID;

/**
 * The face match's civil-registry error behind the licence check (jobs 1 and 2 run whole through their screens in
 * AuthenticationScreensTest): frames from the liveness engine, AuthenticationViewModel.analyze with a readable
 * licence pointing at the stub server, the liveness request, then the match by card serial.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AuthenticationViewModelTest {
    /**
     * National code sent with every request in this class.
     */
    private static final String SSN = "0012345679";
    /**
     * Card serial the match step looks up.
     */
    private static final String SERIAL = "0J12345678";

    private Application app;
    private StubServer server;
    private LivenessEndpoints liveness;
    private MatchEndpoints match;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        LivenessDriver.reset(app);
        server = new StubServer();
        liveness = LivenessEndpoints.mount(server);
        // The match endpoints get the liveness endpoints and the loaded citizens, so they can only
        // be mounted after both exist.
        match = MatchEndpoints.mount(server, liveness, Citizens.load());
    }

    @After
    public void tearDown() {
        server.stop();
        // resizedImage is static, so a value left by one test would be seen by the next unless
        // cleared here.
        AuthenticationActivity.resizedImage = null;
    }

    /** Captures frames as the recorder screen does, then runs the analyzer screen's view model to its result. */
    private DataWrapper<Result> authenticate(String serialNumber) throws Exception {
        LivenessAnalyzer analyzer = new LivenessAnalyzer(app, Mode.MODE_2D);
        // Frames must be captured before the view model is built, as the recorder screen does
        // before the analyzer screen runs.
        capture(analyzer);
        AuthenticationViewModel viewModel = new AuthenticationViewModel(app, Mode.MODE_2D);
        // The licence is built for this server's URL, so every request of the flow goes to the
        // StubServer; a random UUID keeps each run's request id distinct.
        Configuration configuration = new Configuration(SSN, serialNumber, licence(server.url()), UUID.randomUUID().toString(), "AUTHENTICATION");
        // Errors reported through the callback are written into result as an error wrapper, so the
        // wait below also ends on a failure.
        viewModel.analyze(configuration, error -> viewModel.result.setValue(DataWrapper.error(error)));
        // Polls until result is set and its status is no longer LOADING, that is, SUCCESS or
        // ERROR.
        await(() -> viewModel.result.getValue() != null && viewModel.result.getValue().getStatus() != ResourceState.LOADING);
        // Whatever the outcome, the view model must have reached the state that receives the
        // authentication result.
        assertEquals(State.RECEIVE_AUTHENTICATION_RESULT, viewModel.state.getValue());
        return viewModel.result.getValue();
    }

    @Test
    public void aCivilRegistryOutOfServiceEndsAsItsException() throws Exception {
        // With the civil registry marked out of service, the match step fails, and the test
        // expects that exact exception type in the result.
        match.setCivilRegistryInService(false);
        DataWrapper<Result> outOfService = authenticate(SERIAL);
        assertEquals(ResourceState.ERROR, outOfService.getStatus());
        // The message is the error's string form, so a failure shows which error came back
        // instead.
        assertTrue(String.valueOf(outOfService.getError()), outOfService.getError() instanceof CivilRegistryOutOfServiceException);
    }
    /** An unsuccessful answer that is no JSON error (a gateway's page, or no body) comes back as the response. */
    @Test
    public void anErrorPageThatIsNotJsonComesBackAsTheResponse() throws Exception {
        try (BadGateway gateway = new BadGateway()) {
            // The exception handler fails the test, so a 502 that surfaced as an exception rather
            // than as a response would fail here.
            RequestFactory.init(gateway.url(), "api-key", "127.0.0.1",
                    "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=", "commission", "AUTHENTICATION", exception -> fail(String.valueOf(exception)));
            // Two bodies are tried: the gateway's HTML page and an empty body.
            for (String body : new String[]{BadGateway.PAGE, ""}) {
                // Sets the body the gateway serves on its next reply.
                gateway.page = body;
                // blockingFirst waits for the single emission; the Response's code must be 502 for
                // both bodies.
                assertEquals(502, RequestFactory.getInstance().service.create(LivenessApi.class).checkLiveness2d(
                        new Liveness2DRequestDto("image", SSN, "key", new CameraSizeRequestDto(480, 640))).blockingFirst().code());
            }
        }
    }
}
