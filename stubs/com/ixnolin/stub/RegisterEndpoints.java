/*
 * Stand-in for the eID backend's customer registration, mounted on StubServer: customer/customer-info (the names
 * Citizens holds for the national code, after its card serial and birth date), country-division/v1/province and
 * country-division/v1/city, external-inquiries/address-by-postal-code (the provinces, cities and postal codes of
 * divisions.json beside this file; the answer carries a hash of the address that the registration must send
 * back), and customer/register-customer-info, which keeps the customer it registers and answers the request's
 * trace data (X-Trace-Id, X-Trace-Created). Requests that act for a person must carry an authentication
 * reference token that face match issued for that national code (recordAuthenticationToken, called by
 * MatchEndpoints.onAuthenticationToken). Refusals are the {"exceptionName": ...} bodies the SDK's observers map.
 */
package com.ixnolin.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public final class RegisterEndpoints {

    public static final String CUSTOMER_INFO = "customer/customer-info";
    public static final String PROVINCE = "country-division/v1/province";
    public static final String CITY = "country-division/v1/city";
    public static final String ADDRESS_BY_POSTAL_CODE = "external-inquiries/address-by-postal-code";
    public static final String REGISTER = "customer/register-customer-info";

    private final Citizens citizens;
    private final JsonObject divisions;
    /** authentication reference token -> national code it was issued for */
    private final Map<String, String> authenticationTokens = new ConcurrentHashMap<>();
    /** national code -> the registration request kept */
    private final Map<String, JsonObject> customers = new ConcurrentHashMap<>();

    private RegisterEndpoints(Citizens citizens) {
        this.citizens = citizens;
        try (InputStream in = RegisterEndpoints.class.getResourceAsStream("divisions.json")) {
            if (in == null)
                throw new IllegalStateException("divisions.json is not on the classpath");
            divisions = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("divisions.json can not be read", e);
        }
    }

    public static RegisterEndpoints mount(StubServer server, Citizens citizens) {
        RegisterEndpoints endpoints = new RegisterEndpoints(citizens);
        server.route(CUSTOMER_INFO, (body, headers) -> endpoints.customerInfo(body))
                .route(PROVINCE, (body, headers) -> endpoints.provinces())
                .route(CITY, (body, headers) -> endpoints.cities(body))
                .route(ADDRESS_BY_POSTAL_CODE, (body, headers) -> endpoints.addressByPostalCode(body))
                .route(REGISTER, endpoints::register);
        return endpoints;
    }

    /** Records an authentication reference token issued (by face match) for a national code. */
    public void recordAuthenticationToken(String nationalCode, String authenticationReferenceToken) {
        authenticationTokens.put(authenticationReferenceToken, nationalCode);
    }

    /** The registration kept for a national code, or null. */
    public JsonObject customer(String nationalCode) {
        return customers.get(nationalCode);
    }

    private Object customerInfo(JsonObject body) throws StubServer.Refusal {
        JsonObject citizen = authenticated(body);
        String serial = text(body, "cardSerial");
        String birthDate = text(body, "birthDate");
        if (serial == null || !serial.equalsIgnoreCase(citizen.get("cardSerial").getAsString())
                || birthDate == null || !digits(birthDate).equals(digits(citizen.get("birthDate").getAsString())))
            throw new StubServer.Refusal(400, "FaceetIoValidationException", "card serial or birth date does not match");
        JsonObject answer = new JsonObject();
        for (String name : new String[]{"firstName", "lastName", "fatherName"}) {
            answer.add(name, citizen.get(name));
            answer.add("foreign" + Character.toUpperCase(name.charAt(0)) + name.substring(1), citizen.get(name));
        }
        return answer;
    }

    private Object provinces() {
        JsonArray metadata = new JsonArray();
        for (JsonElement element : divisions.getAsJsonArray("provinces")) {
            JsonObject province = new JsonObject();
            province.add("code", element.getAsJsonObject().get("code"));
            province.add("name", element.getAsJsonObject().get("name"));
            metadata.add(province);
        }
        JsonObject answer = new JsonObject();
        answer.add("provincesMetadata", metadata);
        return answer;
    }

    private Object cities(JsonObject body) throws StubServer.Refusal {
        JsonObject province = province(body.has("stateCode") ? body.get("stateCode").getAsInt() : -1);
        if (province == null)
            throw new StubServer.Refusal(400, "WrongStateCodeException", "no province with this code");
        JsonArray metadata = new JsonArray();
        for (JsonElement element : province.getAsJsonArray("cities")) {
            JsonObject city = element.getAsJsonObject().deepCopy();
            city.add("stateCode", province.get("code"));
            metadata.add(city);
        }
        JsonObject answer = new JsonObject();
        answer.add("citiesMetadata", metadata);
        return answer;
    }

    private Object addressByPostalCode(JsonObject body) throws StubServer.Refusal {
        authenticated(body);
        JsonObject place = postalCode(text(body, "postalCode"));
        if (place == null)
            throw new StubServer.Refusal(400, "FaceetIoValidationException", "unknown postal code");
        JsonObject answer = new JsonObject();
        for (String name : new String[]{"province", "townShip", "localityName", "address"})
            answer.add(name, place.get(name));
        answer.add("isAddressEditable", place.get("editable"));
        answer.addProperty("hashedAddress", hash(place.get("address").getAsString()));
        return answer;
    }

    private Object register(JsonObject body, Map<String, String> headers) throws StubServer.Refusal {
        JsonObject citizen = authenticated(body);
        JsonArray addresses = body.getAsJsonArray("customerRegisterAddresses");
        JsonObject address = addresses == null || addresses.size() != 1 ? null : addresses.get(0).getAsJsonObject();
        if (address == null || text(body, "email") == null || text(body, "foreignName") == null
                || text(body, "foreignLastName") == null || text(body, "marriageStatus") == null
                || text(body, "signaturePhoto") == null)
            throw new StubServer.Refusal(400, "FaceetIoValidationException", "a required field is missing");
        JsonObject place = postalCode(text(address, "postalCode"));
        if (place == null || !hash(place.get("address").getAsString()).equals(text(address, "hashedAddress")))
            throw new StubServer.Refusal(400, "FaceetIoValidationException", "the postal code was not inquired");
        String stateCode = text(address, "stateCode");
        JsonObject province = stateCode == null || !stateCode.matches("\\d+") ? null : province(Integer.parseInt(stateCode));
        boolean cityInProvince = false;
        for (JsonElement city : province == null ? new JsonArray() : province.getAsJsonArray("cities"))
            cityInProvince |= city.getAsJsonObject().get("code").getAsString().equals(text(address, "cityCode"));
        if (!cityInProvince)
            throw new StubServer.Refusal(400, "FaceetIoValidationException", "the city is not in the province");
        String cardSerial = text(body, "cardSerial");
        if (cardSerial != null && !cardSerial.equalsIgnoreCase(citizen.get("cardSerial").getAsString()))
            throw new StubServer.Refusal(400, "CustomerInformationNotFoundException", "card serial does not match");
        try {
            if (ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(text(body, "signaturePhoto")))) == null)
                throw new StubServer.Refusal(400, "FaceetIoValidationException", "the signature is not an image");
        } catch (IOException | IllegalArgumentException e) {
            throw new StubServer.Refusal(400, "FaceetIoValidationException", "the signature can not be decoded");
        }
        customers.put(text(body, "nationalCode"), body);
        JsonObject answer = new JsonObject();
        answer.addProperty("traceId", headers.get("x-trace-id"));
        answer.addProperty("traceCreated", headers.get("x-trace-created"));
        return answer;
    }

    /** The citizen the request acts for, once its reference token proves face match passed for that person. */
    private JsonObject authenticated(JsonObject body) throws StubServer.Refusal {
        String nationalCode = text(body, "nationalCode");
        String token = text(body, "authenticationReferenceToken");
        if (token == null || nationalCode == null || !nationalCode.equals(authenticationTokens.get(token)))
            throw new StubServer.Refusal(401, "InvalidAuthenticationTokenException", "unknown authentication reference token");
        JsonObject citizen = citizens.find(nationalCode);
        if (citizen == null)
            throw new StubServer.Refusal(404, "CustomerInformationNotFoundException", "no citizen with this national code");
        return citizen;
    }

    private JsonObject province(int code) {
        for (JsonElement element : divisions.getAsJsonArray("provinces"))
            if (element.getAsJsonObject().get("code").getAsInt() == code) return element.getAsJsonObject();
        return null;
    }

    private JsonObject postalCode(String postalCode) {
        for (JsonElement element : divisions.getAsJsonArray("postalCodes"))
            if (element.getAsJsonObject().get("postalCode").getAsString().equals(postalCode))
                return element.getAsJsonObject();
        return null;
    }

    private static String hash(String address) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(address.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String digits(String text) {
        return text.replaceAll("[^0-9]", "");
    }

    private static String text(JsonObject body, String name) {
        JsonElement value = body.get(name);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }
}
