/*
 * Builds a Retrofit client for one API base URL, with OkHttp certificate pinning for one domain
 * and a fixed list of interceptors. The Builder collects the URL, domain, pin and interceptors.
 * build constructs the service and only then checks the URL. Calls made through create run on the
 * RxJava IO scheduler and use Gson for bodies.
 */
package com.ixnolin.faceet.core.business.helpers.network;

import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public final class RetrofitService {

    public final String apiUrl;
    public final String domain;
    public final String pin;
    public final Retrofit retrofit;
    public final List<Interceptor> interceptors;

    public RetrofitService(Builder builder) {
        apiUrl = builder.apiUrl;
        domain = builder.domain;
        pin = builder.pin;
        // The list is shared with the Builder, not copied. Interceptors added to the Builder later
        // show up in this field but not in the client already built.
        interceptors = builder.interceptors;

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        for (Interceptor interceptor : interceptors) {
            clientBuilder.addInterceptor(interceptor);
        }
        // All four timeouts are 120 seconds. callTimeout bounds the whole call, so a slow transfer
        // fails after two minutes in total.
        OkHttpClient client = clientBuilder.connectTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .callTimeout(120, TimeUnit.SECONDS)
                .certificatePinner(new CertificatePinner.Builder()
                        .add(domain, pin)
                        .build())
                .build();

        // baseUrl runs before validate, so an unparsable URL throws here. Retrofit also requires a
        // base URL that has a path to end in a slash.
        retrofit = new Retrofit.Builder()
                .baseUrl(this.apiUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .client(client)
                .build();

    }

    public <T> T create(Class<T> service) {
        return this.retrofit.create(service);
    }

    public static final class Builder {

        public String apiUrl;
        public String domain;
        public String pin;
        public final List<Interceptor> interceptors = new ArrayList<>();

        public Builder apiUrl(String apiUrl) {
            this.apiUrl = apiUrl;
            return this;
        }

        public Builder domain(String domain) {
            this.domain = domain;
            return this;
        }

        public Builder pin(String pin) {
            this.pin = pin;
            return this;
        }

        /**
         * Interceptors run as application interceptors in the order they are added.
         */
        public Builder addInterceptor(Interceptor interceptor) {
            interceptors.add(interceptor);
            return this;
        }

        public RetrofitService build() {
            RetrofitService service = new RetrofitService(this);
            validate(service);

            return service;
        }

        /**
         * Only apiUrl is checked here; domain and pin are left to CertificatePinner in the
         * constructor.
         */
        public final void validate(RetrofitService service) {
            if (service.apiUrl == null || service.apiUrl.isEmpty()) {
                throw new IllegalArgumentException("apiUrl can not be empty or null");
            }
        }
    }
}
