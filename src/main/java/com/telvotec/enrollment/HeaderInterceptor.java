/*
 * OkHttp interceptor that adds fixed client headers, the API key, a fresh request id and the
 * service type to every request. It also adds the process-wide trace id and creation time from
 * UserInfoProvider, and the commission token when one was given.
 */
package com.telvotec.enrollment;

import java.io.IOException;
import java.util.Random;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class HeaderInterceptor implements Interceptor {

    public final String apiKey;
    public final String serviceType;
    public final String commissionToken;

    public HeaderInterceptor(String apiKey, String serviceType, String commissionToken) {
        this.apiKey = apiKey;
        this.serviceType = serviceType;
        this.commissionToken = commissionToken;
    }

    /**
     * Returns the fixed prefix plus 8 characters drawn from a 62-character alphabet, so ids are
     * random but not guaranteed to be unique.
     */
    private static String generateRequestId() {
        final String alphabet = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        final String prefix = "FACEET_SDK-";
        final int length = 8;
        final Random random = new Random();
        StringBuilder builder = new StringBuilder(prefix);
        for (int i = 0; i < length; i++) {
            builder.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return builder.toString();
    }

    @Override
    public final Response intercept(Chain chain) throws IOException {
        // addHeader appends rather than replaces, so a header already on the request would be sent
        // twice.
        Request.Builder builder = chain.request().newBuilder()
                .addHeader("Platform", "Android")
                .addHeader("Client-Version", "2.4.4-4041")
                .addHeader("X-API-Key", apiKey)
                .addHeader("X-Request-Id", generateRequestId())
                .addHeader("X-Trace-Id", UserInfoProvider.getInstance().uuid)
                .addHeader("X-Trace-Created", String.valueOf(UserInfoProvider.getInstance().timestamp))
                .addHeader("X-Service-Type", serviceType);

        // A null token leaves the header off, while an empty string still adds it.
        if (commissionToken != null) {
            builder.addHeader("X-Commission-Token", commissionToken);
        }

        return chain.proceed(builder.build());
    }
}
