/*
 * Stand-in for the Faceet backend's face-match endpoints, mounted on StubServer beside LivenessEndpoints:
 * authenticate/v1/authenticateByPicture and authenticate/v1/authenticateByNationalCode. Both accept only a
 * livenessReferenceToken that LivenessEndpoints issued for the same national code. By national code the card
 * serial (nationalCardSerialNumber) must be the one Citizens holds for that citizen, else
 * NationalCodeAndSerialNotMatchException; while the civil registry is set out of service the answer is
 * CivilRegistrationOutOfServiceException. By picture the picture (base64) must decode as an image.
 * A match answers {"authenticated": true, "authenticationReferenceToken": <fresh token>}; the endpoints that
 * later check such a token (certificate issuing, registration) learn of it through onAuthenticationToken.
 */
package com.ixnolin.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import javax.imageio.ImageIO;

public final class MatchEndpoints {

    public static final String BY_PICTURE = "authenticate/v1/authenticateByPicture";
    public static final String BY_NATIONAL_CODE = "authenticate/v1/authenticateByNationalCode";

    private final LivenessEndpoints liveness;
    private final Citizens citizens;
    private volatile boolean civilRegistryInService = true;
    private final List<BiConsumer<String, String>> tokenListeners = new CopyOnWriteArrayList<>();

    private MatchEndpoints(LivenessEndpoints liveness, Citizens citizens) {
        this.liveness = liveness;
        this.citizens = citizens;
    }

    /** Mounts both match endpoints on the server; tokens are checked against the liveness endpoints given. */
    public static MatchEndpoints mount(StubServer server, LivenessEndpoints liveness, Citizens citizens) {
        MatchEndpoints endpoints = new MatchEndpoints(liveness, citizens);
        server.route(BY_PICTURE, endpoints::authenticateByPicture)
                .route(BY_NATIONAL_CODE, endpoints::authenticateByNationalCode);
        return endpoints;
    }

    /** Tells the listener (national code, token) of each authentication reference token a match issues. */
    public MatchEndpoints onAuthenticationToken(BiConsumer<String, String> listener) {
        tokenListeners.add(listener);
        return this;
    }

    /** Puts the civil registry out of service (false) or back (true). */
    public void setCivilRegistryInService(boolean inService) {
        civilRegistryInService = inService;
    }

    private Object authenticateByPicture(JsonObject body, Map<String, String> headers) throws StubServer.Refusal {
        checkLivenessToken(body);
        try {
            if (ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(text(body, "picture")))) == null)
                throw new StubServer.Refusal(400, "InvalidPictureException", "picture is not an image");
        } catch (IOException | IllegalArgumentException e) {
            throw new StubServer.Refusal(400, "InvalidPictureException", "picture can not be decoded");
        }
        return authenticated(text(body, "nationalCode"));
    }

    private Object authenticateByNationalCode(JsonObject body, Map<String, String> headers) throws StubServer.Refusal {
        checkLivenessToken(body);
        if (!civilRegistryInService)
            throw new StubServer.Refusal(503, "CivilRegistrationOutOfServiceException", "civil registration is out of service");
        JsonObject citizen = citizens.find(text(body, "nationalCode"));
        if (citizen == null || !citizen.get("cardSerial").getAsString().equalsIgnoreCase(text(body, "nationalCardSerialNumber")))
            throw new StubServer.Refusal(400, "NationalCodeAndSerialNotMatchException", "national code and serial do not match");
        return authenticated(text(body, "nationalCode"));
    }

    private void checkLivenessToken(JsonObject body) throws StubServer.Refusal {
        String issued = liveness.livenessToken(text(body, "nationalCode"));
        if (issued == null || !issued.equals(text(body, "livenessReferenceToken")))
            throw new StubServer.Refusal(400, "InvalidLivenessReferenceTokenException", "liveness was not passed for this national code");
    }

    private JsonObject authenticated(String nationalCode) {
        String token = UUID.randomUUID().toString();
        for (BiConsumer<String, String> listener : tokenListeners)
            listener.accept(nationalCode, token);
        JsonObject answer = new JsonObject();
        answer.addProperty("authenticated", true);
        answer.addProperty("authenticationReferenceToken", token);
        return answer;
    }

    private static String text(JsonObject body, String name) throws StubServer.Refusal {
        JsonElement value = body.get(name);
        if (value == null || !value.isJsonPrimitive())
            throw new StubServer.Refusal(400, "InvalidRequestException", name + " is missing");
        return value.getAsString();
    }
}
