/*
 * Stand-in for the eID backend's one-time codes (tickets) and its Shahkar check (does the mobile number belong to
 * the national code), mounted on StubServer: ticket/v1/generate-ticket and ticket/v1/validate-ticket-and-shahkar.
 * generate-ticket makes a fresh 6-digit code for the mobile number, valid for LIFETIME_MS, and sends it as an SMS:
 * the SMS is kept in the phone's inbox (smsTo), where a test reads it as the device would receive it; the answer
 * is {"remainingTimeUntilExpiration": ms}. validate-ticket-and-shahkar accepts only the last code sent to the
 * mobile number, unexpired and once (else InvalidTicketException), and only a mobile number that Citizens holds
 * for the national code (else ShahkarMatchException). The server's clock can be moved on (advanceClock).
 */
package com.ixnolin.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TicketEndpoints {

    public static final String GENERATE = "ticket/v1/generate-ticket";
    public static final String VALIDATE = "ticket/v1/validate-ticket-and-shahkar";
    public static final long LIFETIME_MS = 120_000;

    private static final class Ticket {
        final String code;
        final long expiresAt;

        Ticket(String code, long expiresAt) {
            this.code = code;
            this.expiresAt = expiresAt;
        }
    }

    private final Citizens citizens;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Ticket> tickets = new ConcurrentHashMap<>();
    private final Map<String, List<String>> inboxes = new ConcurrentHashMap<>();
    private volatile long clockOffset;

    private TicketEndpoints(Citizens citizens) {
        this.citizens = citizens;
    }

    public static TicketEndpoints mount(StubServer server, Citizens citizens) {
        TicketEndpoints endpoints = new TicketEndpoints(citizens);
        server.route(GENERATE, (body, headers) -> endpoints.generate(body))
                .route(VALIDATE, (body, headers) -> endpoints.validate(body));
        return endpoints;
    }

    /** The SMS messages sent to the mobile number, oldest first. */
    public List<String> smsTo(String mobileNumber) {
        List<String> inbox = inboxes.get(mobileNumber);
        return inbox == null ? new ArrayList<>() : new ArrayList<>(inbox);
    }

    /** Moves the server's clock on. */
    public void advanceClock(long ms) {
        clockOffset += ms;
    }

    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private synchronized Object generate(JsonObject body) throws StubServer.Refusal {
        String mobile = text(body, "mobileNumber");
        String code = String.format("%06d", random.nextInt(1_000_000));
        tickets.put(mobile, new Ticket(code, now() + LIFETIME_MS));
        inboxes.computeIfAbsent(mobile, k -> new ArrayList<>()).add("eID code: " + code);
        JsonObject answer = new JsonObject();
        answer.addProperty("remainingTimeUntilExpiration", LIFETIME_MS);
        return answer;
    }

    private synchronized Object validate(JsonObject body) throws StubServer.Refusal {
        String mobile = text(body, "mobileNumber");
        String code = text(body, "ticket");
        Ticket ticket = mobile == null ? null : tickets.get(mobile);
        if (ticket == null || !ticket.code.equals(code))
            throw new StubServer.Refusal(400, "InvalidTicketException", "not the code sent to this mobile number");
        if (now() >= ticket.expiresAt)
            throw new StubServer.Refusal(400, "InvalidTicketException", "the code has expired");
        JsonObject citizen = citizens.find(text(body, "nationalCode"));
        if (citizen == null || citizen.get("mobile") == null || !mobile.equals(citizen.get("mobile").getAsString()))
            throw new StubServer.Refusal(400, "ShahkarMatchException", "the mobile number is not the national code's");
        tickets.remove(mobile);
        return new JsonObject();
    }

    private static String text(JsonObject body, String name) {
        JsonElement value = body.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
