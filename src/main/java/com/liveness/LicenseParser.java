package com.liveness;

import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

/**
 * Reads the fields of a licence. A licence is {@code base64(payload) + "." + base64(signature)}, its payload a JSON
 * object {@code {"apiKey", "apiUrl", "domain", "pin"}}: the API key sent with each request, the server's URL, and
 * the domain whose certificate is pinned to the pin ("sha256/..."). Whether the licence is genuine is
 * {@link com.lorrilin.liveness.LicenseValidator}'s to say; this class only reads it.
 */
public final class LicenseParser {

    private LicenseParser() {
    }

    public static String getApiKey(String license) {
        return getField(license, "apiKey");
    }

    public static String getApiUrl(String license) {
        return getField(license, "apiUrl");
    }

    public static String getDomain(String license) {
        return getField(license, "domain");
    }

    public static String getPin(String license) {
        return getField(license, "pin");
    }

    /**
     * @throws IllegalArgumentException if the licence cannot be read or lacks the field
     */
    public static String getField(String license, String name) {
        if (license == null || license.isEmpty())
            throw new IllegalArgumentException("License is empty");
        int separator = license.indexOf('.');
        String payload = separator < 0 ? license : license.substring(0, separator);
        JsonElement value;
        try {
            JsonObject fields = new JsonParser().parse(new String(Base64.decode(payload, Base64.DEFAULT), StandardCharsets.UTF_8)).getAsJsonObject();
            value = fields.get(name);
        } catch (JsonParseException | IllegalStateException e) {
            throw new IllegalArgumentException("License is not readable", e);
        }
        if (value == null || !value.isJsonPrimitive())
            throw new IllegalArgumentException("License has no " + name);
        return value.getAsString();
    }
}
