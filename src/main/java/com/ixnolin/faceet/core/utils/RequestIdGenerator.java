/*
 * Holds a process-wide trace id with its creation time, plus a helper that produces random request
 * ids. getInstance lazily creates an instance with a fresh UUID and the current time. init
 * replaces it with caller-supplied values, and clear drops it so the next getInstance starts a new
 * trace.
 */
package com.ixnolin.faceet.core.utils;

import androidx.annotation.Nullable;

import java.util.Date;
import java.util.Random;
import java.util.UUID;

public final class RequestIdGenerator {
    private static final String PREFIX = "FACEET_SDK-";
    private static final String CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final int ID_LENGTH = 8;
    public static RequestIdGenerator INSTANCE;
    public final String traceId;
    public final long traceCreatedTime;

    public RequestIdGenerator(@Nullable String traceId, long traceCreatedTime) {
        // A null or empty id ignores the given time and starts a new trace stamped with the
        // current clock; for example, init(null, 5) records the current time, not 5.
        if (traceId == null || traceId.isEmpty()) {
            this.traceId = generateTraceId();
            this.traceCreatedTime = new Date().getTime();
        } else {
            this.traceId = traceId;
            this.traceCreatedTime = traceCreatedTime;
        }
    }

    /**
     * Returns the prefix plus 8 characters picked by java.util.Random from the 62 letters and
     * digits, giving 62^8 possible suffixes.
     */
    public static String generate() {
        Random rnd = new Random();
        StringBuilder sb = new StringBuilder(PREFIX);
        for (int i = 0; i < ID_LENGTH; i++)
            sb.append(CHARS.charAt(rnd.nextInt(CHARS.length())));
        return sb.toString();
    }

    public static String generateTraceId() {
        return UUID.randomUUID().toString();
    }

    public static RequestIdGenerator getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RequestIdGenerator(null, 0);
        }
        return INSTANCE;
    }

    public static void init(@Nullable String traceId, long traceCreatedTime) {
        INSTANCE = new RequestIdGenerator(traceId, traceCreatedTime);
    }

    /**
     * Clear id
     */
    public void clear() {
        // Resets the shared static field, not just this object. References already held keep their
        // values.
        INSTANCE = null;
    }

    public long getTraceCreatedTime() {
        return traceCreatedTime;
    }

    public String getTraceId() {
        return traceId;
    }


}
