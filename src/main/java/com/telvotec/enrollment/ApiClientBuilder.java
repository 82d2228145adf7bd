/*
 * Collects ApiClient settings through chained setters that each return this same builder. build
 * checks only the base URL, then hands the builder itself to the ApiClient constructor, which
 * reads its fields directly.
 */
package com.telvotec.enrollment;

import java.util.ArrayList;

import okhttp3.Interceptor;

public final class ApiClientBuilder {
    public final ArrayList<Interceptor> interceptors;
    public String pinHost;
    public String pinValue;
    public String baseUrl;

    public ApiClientBuilder() {
        // Created once, and addInterceptor only appends, so the order of the calls sets the order
        // in the client.
        this.interceptors = new ArrayList<>();
    }

    public final ApiClientBuilder addInterceptor(Interceptor interceptor) {
        interceptors.add(interceptor);
        return this;
    }

    public final ApiClientBuilder setPinHost(String pinHost) {
        this.pinHost = pinHost;
        return this;
    }

    public final ApiClientBuilder setPinValue(String pinValue) {
        this.pinValue = pinValue;
        return this;
    }

    public final ApiClientBuilder setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public final ApiClient build() {
        // Only baseUrl is checked; pinHost and pinValue are passed on as given, even when null.
        if (baseUrl == null || baseUrl.isEmpty()) {
            throw new IllegalArgumentException("apiUrl can not be empty or null");
        }
        return new ApiClient(this);
    }
}
