/*
 * Adds identifying and tracing headers to every outgoing OkHttp request. These are the platform,
 * client version, API key, a new request id per call, the shared trace id and its creation time,
 * and the service type. The commission token header is added only when a token was given.
 */
package com.lorrilin.liveness;

import com.ixnolin.faceet.core.utils.RequestIdGenerator;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class HeadersInterceptor implements Interceptor {
    public final String apiKey;
    public final String serviceType;
    public final String commissionToken;


    public HeadersInterceptor(String apiKey, String serviceType, String commissionToken) {
        this.apiKey = apiKey;
        this.serviceType = serviceType;
        this.commissionToken = commissionToken;
    }

    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder().addHeader("Platform", "Android").addHeader("Client-Version", "2.1.1-4033").addHeader("X-API-Key", this.apiKey).addHeader("X-Request-Id", RequestIdGenerator.generate()).addHeader("X-Trace-Id", RequestIdGenerator.getInstance().getTraceId()).addHeader("X-Trace-Created", String.valueOf(RequestIdGenerator.getInstance().getTraceCreatedTime())).addHeader("X-Service-Type", this.serviceType);
        // A null token leaves the header out entirely.
        if (this.commissionToken != null) {
            builder = builder.addHeader("X-Commission-Token", this.commissionToken);
        }
        return chain.proceed(builder.build());
    }
}
