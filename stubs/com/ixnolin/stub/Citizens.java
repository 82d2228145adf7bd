/*
 * Stand-in for the civil registry behind the Faceet / eID backend: the citizens of citizens.json (beside this
 * file, on the test classpath), looked up by national code. Each citizen is the JSON object of the file
 * (nationalCode, cardSerial, firstName, lastName, fatherName, birthDate (Jalali yyyy/MM/dd), gender, mobile);
 * endpoints read the fields they need and may add fields to the file.
 */
package com.ixnolin.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Citizens {

    private final Map<String, JsonObject> byNationalCode = new LinkedHashMap<>();

    private Citizens() {
    }

    /** Loads citizens.json from the classpath. */
    public static Citizens load() {
        Citizens citizens = new Citizens();
        try (InputStream in = Citizens.class.getResourceAsStream("citizens.json")) {
            if (in == null)
                throw new IllegalStateException("citizens.json is not on the classpath");
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                for (JsonElement element : new JsonParser().parse(reader).getAsJsonArray()) {
                    JsonObject citizen = element.getAsJsonObject();
                    citizens.byNationalCode.put(citizen.get("nationalCode").getAsString(), citizen);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("citizens.json can not be read", e);
        }
        return citizens;
    }

    /** The citizen with this national code, or null if the registry has none. */
    public JsonObject find(String nationalCode) {
        return nationalCode == null ? null : byNationalCode.get(nationalCode);
    }

    /** Every citizen, in the order of the file. */
    public Iterable<JsonObject> all() {
        return byNationalCode.values();
    }
}
