/*
 * Builds a Retrofit client from the settings held by an ApiClientBuilder. Each interceptor is
 * added to an OkHttp client in list order, the timeouts are set, and one certificate pin is
 * registered for the configured host. The resulting client is wrapped in Retrofit with Gson
 * conversion and RxJava 2 call adapters that run calls on the io scheduler. createService then
 * builds the EidApi implementation from that Retrofit instance.
 */
package com.telvotec.enrollment;

import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public final class ApiClient {
    public final String baseUrl;
    public final String pinHost;
    public final String pinValue;
    public final Retrofit retrofit;

    public ApiClient(ApiClientBuilder builder) {
        this.baseUrl = builder.baseUrl;
        this.pinHost = builder.pinHost;
        this.pinValue = builder.pinValue;
        ArrayList<Interceptor> interceptors = builder.interceptors;

        OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();

        // Interceptors run in the order they were added to the builder, so an earlier one sees
        // each request first.
        for (Interceptor interceptor : interceptors) {
            okHttpBuilder.addInterceptor(interceptor);
        }

        // All four timeouts are 120 seconds; callTimeout limits the whole call from start to
        // finish.
        OkHttpClient client = okHttpBuilder
                .connectTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .callTimeout(120, TimeUnit.SECONDS)
                .certificatePinner(
                        new CertificatePinner.Builder()
                                .add(pinHost, pinValue)
                                .build()
                ).build();

        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .client(client)
                .build();
    }

    /**
     * Each call returns a new EidApi proxy, and every proxy shares the same OkHttp client and
     * interceptors.
     */
    public final EidApi createService() {
        return retrofit.create(EidApi.class);
    }

}
