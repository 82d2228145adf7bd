/*
 * Stand-in for the Faceet backend's liveness endpoints, mounted on StubServer:
 * authenticate/v1/checkLiveness2d and authenticate/v1/checkLiveness. It holds the private half of the key whose
 * public point the SDK ships in assets/public.key.ecc.secret, derives the request's AES key from the request's
 * public key (ECDH on P-256, SHA-1 of the shared x, first 16 bytes; AES-CBC, zero IV, as EccEncryptor does),
 * decrypts the image (2D) or the landmark lists (3D) and judges them by a plain rule: a decodable image that fits
 * the reported camera size; for 3D also a list of six key points inside the frame for the reference frame, the
 * audit trail image and the steps, with the face coming closer from the first step to the last. A live answer
 * carries a fresh livenessReferenceToken, remembered for the national code (livenessToken) for the face-match
 * endpoints. A commission token (X-Commission-Token) that already passed liveness is refused with
 * DuplicateStepForCommissionException.
 */
package com.ixnolin.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECPoint;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public final class LivenessEndpoints {

    public static final String LIVENESS_2D = "authenticate/v1/checkLiveness2d";
    public static final String LIVENESS_3D = "authenticate/v1/checkLiveness";
    /** reference frame, audit trail image and the steps after the first of the 7 */
    private static final int LANDMARK_LISTS = 8;
    private static final int KEY_POINTS = 6;

    /** Private half of assets/public.key.ecc.secret (P-256). */
    private static final BigInteger PRIVATE_KEY =
            new BigInteger("f7f8f5023eddd5e4f14e09d0abf74e8ad85dd92557b3bc88b6504df30fdf5483", 16);
    private static final X9ECParameters CURVE = ECNamedCurveTable.getByName("secp256r1");

    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Set<String> passedCommissions = ConcurrentHashMap.newKeySet();

    private LivenessEndpoints() {
    }

    /** Mounts both liveness endpoints on the server. */
    public static LivenessEndpoints mount(StubServer server) {
        LivenessEndpoints endpoints = new LivenessEndpoints();
        server.route(LIVENESS_2D, endpoints::checkLiveness2d).route(LIVENESS_3D, endpoints::checkLiveness3d);
        return endpoints;
    }

    /** The last liveness reference token issued for the national code, or null if none was. */
    public String livenessToken(String nationalCode) {
        return tokens.get(nationalCode);
    }

    private Object checkLiveness2d(JsonObject body, Map<String, String> headers) throws StubServer.Refusal {
        checkCommission(headers);
        byte[] key = sharedKey(text(body, "publicKey"));
        BufferedImage image = decodeImage(decrypt(key, text(body, "cipherMessage")));
        return answer(headers, text(body, "nationalCode"), fitsCamera(image, body));
    }

    private Object checkLiveness3d(JsonObject body, Map<String, String> headers) throws StubServer.Refusal {
        checkCommission(headers);
        byte[] key = sharedKey(text(body, "publicKey"));
        JsonArray lists;
        try {
            lists = new JsonParser().parse(decrypt(key, text(body, "cipherMessage"))).getAsJsonArray();
        } catch (RuntimeException e) {
            throw new StubServer.Refusal(400, "InvalidRequestException", "landmarks are not a JSON array");
        }
        BufferedImage image = decodeImage(text(body, "auditTrailImage"));
        boolean live = fitsCamera(image, body) && lists.size() == LANDMARK_LISTS;
        JsonObject camera = body.getAsJsonObject("cameraSize");
        for (int i = 0; live && i < lists.size(); i++) {
            JsonArray points = lists.get(i).getAsJsonArray();
            live = points.size() == KEY_POINTS;
            for (JsonElement point : points) {
                float x = point.getAsJsonObject().get("x").getAsFloat();
                float y = point.getAsJsonObject().get("y").getAsFloat();
                live &= x >= 0 && y >= 0 && x <= camera.get("width").getAsInt() && y <= camera.get("height").getAsInt();
            }
        }
        // the eyes move apart as the face comes closer: first step against the last
        live = live && eyeDistance(lists.get(2)) < eyeDistance(lists.get(LANDMARK_LISTS - 1));
        return answer(headers, text(body, "nationalCode"), live);
    }

    private void checkCommission(Map<String, String> headers) throws StubServer.Refusal {
        String commission = headers.get("x-commission-token");
        if (commission != null && passedCommissions.contains(commission))
            throw new StubServer.Refusal(400, "DuplicateStepForCommissionException", "liveness already passed for this commission");
    }

    private JsonObject answer(Map<String, String> headers, String nationalCode, boolean live) {
        JsonObject answer = new JsonObject();
        answer.addProperty("live", live);
        if (live) {
            String token = UUID.randomUUID().toString();
            tokens.put(nationalCode, token);
            String commission = headers.get("x-commission-token");
            if (commission != null)
                passedCommissions.add(commission);
            answer.addProperty("livenessReferenceToken", token);
        }
        return answer;
    }

    private static double eyeDistance(JsonElement list) {
        JsonObject right = list.getAsJsonArray().get(0).getAsJsonObject();
        JsonObject left = list.getAsJsonArray().get(1).getAsJsonObject();
        return Math.hypot(left.get("x").getAsFloat() - right.get("x").getAsFloat(), left.get("y").getAsFloat() - right.get("y").getAsFloat());
    }

    private static boolean fitsCamera(BufferedImage image, JsonObject body) {
        JsonObject camera = body.getAsJsonObject("cameraSize");
        if (image == null || camera == null)
            return false;
        int width = camera.get("width").getAsInt();
        int height = camera.get("height").getAsInt();
        return image.getWidth() <= width && image.getHeight() <= height
                && Math.abs((float) image.getWidth() / image.getHeight() - (float) width / height) < 0.02f;
    }

    private static String text(JsonObject body, String name) throws StubServer.Refusal {
        JsonElement value = body.get(name);
        if (value == null || !value.isJsonPrimitive())
            throw new StubServer.Refusal(400, "InvalidRequestException", name + " is missing");
        return value.getAsString();
    }

    /** AES key of the request: ECDH of our private key with its public point, SHA-1, first 16 bytes. */
    private static byte[] sharedKey(String publicKey) throws StubServer.Refusal {
        try {
            ECPoint point = CURVE.getCurve().decodePoint(Base64.getMimeDecoder().decode(publicKey));
            BigInteger x = point.multiply(PRIVATE_KEY).normalize().getAffineXCoord().toBigInteger();
            byte[] fixed = new byte[32];
            byte[] raw = x.toByteArray();
            int length = Math.min(raw.length, 32);
            System.arraycopy(raw, raw.length - length, fixed, 32 - length, length);
            return Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(fixed), 16);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new StubServer.Refusal(400, "InvalidRequestException", "bad public key: " + e.getMessage());
        }
    }

    private static String decrypt(byte[] key, String cipherText) throws StubServer.Refusal {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(cipherText)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new StubServer.Refusal(400, "InvalidRequestException", "cipher message can not be decrypted");
        }
    }

    private static BufferedImage decodeImage(String base64) {
        try {
            return ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }
}
