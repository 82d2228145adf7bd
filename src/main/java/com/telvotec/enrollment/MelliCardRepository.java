/*
 * Process-wide holder of the EidApi service. init builds an ApiClient with the base URL and pin,
 * adds the header interceptor and then the error interceptor, and stores the new repository.
 * getInstance returns it, or throws IllegalArgumentException if init has not run; calling init
 * again replaces the stored instance.
 */
package com.telvotec.enrollment;

public final class MelliCardRepository {
    public static MelliCardRepository INSTANCE;
    public final EidApi api;

    public MelliCardRepository(String baseUrl, String appApiKey, String pinHost, String pinValue, String commissionToken, String serviceType, ErrorHandler errorHandler) {
        ApiClient apiClient = new ApiClientBuilder()
                .setBaseUrl(baseUrl)
                .setPinHost(pinHost)
                .setPinValue(pinValue)
                .addInterceptor(new HeaderInterceptor(appApiKey, serviceType, commissionToken))
                .addInterceptor(new ErrorInterceptor(errorHandler))
                .build();
        api = apiClient.createService();
    }

    public static MelliCardRepository getInstance() {
        if (INSTANCE == null) {
            throw new IllegalArgumentException("init() method must call before getInstance()");
        }
        return INSTANCE;
    }

    public synchronized static void init(String baseUrl, String appApiKey, String pinHost, String pinValue, String commissionToken, String serviceType, ErrorHandler errorHandler) {
        INSTANCE = new MelliCardRepository(baseUrl, appApiKey, pinHost, pinValue, commissionToken, serviceType, errorHandler);
    }
}
