/*
 * Holds the Retrofit service and an ECC encryptor, and builds the two liveness requests. init
 * creates one shared instance and getInstance reads it, throwing until init has run. Each init
 * replaces the instance with one built for the given URL, key, domain, pin, commission token and
 * service type. liveness2D encrypts the base64 selfie. liveness3D encrypts the JSON landmarks and
 * sends the selfie as unencrypted base64. Both attach the encryptor's encoded public key and the
 * preview size, and deliver results on the Android main thread.
 */
package com.ixnolin.faceet.core.business.helpers.network;

import android.graphics.Bitmap;
import android.util.Size;

import androidx.annotation.Nullable;

import com.lorrilin.liveness.EccEncryptor;
import com.lorrilin.liveness.HeadersInterceptor;
import com.lorrilin.liveness.LivenessApi;
import com.google.gson.Gson;
import com.ixnolin.faceet.core.business.exceptions.BaseException;
import com.ixnolin.faceet.core.business.models.Landmark;
import com.ixnolin.faceet.core.business.models.network.CameraSizeRequestDto;
import com.ixnolin.faceet.core.business.models.network.Liveness2DRequestDto;
import com.ixnolin.faceet.core.business.models.network.Liveness2DResponseDto;
import com.ixnolin.faceet.core.business.models.network.Liveness3DRequestDto;
import com.ixnolin.faceet.core.business.models.network.Liveness3DResponseDto;
import com.ixnolin.faceet.core.utils.ImageUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.IOException;
import java.util.List;

import retrofit2.Response;

public final class RequestFactory {

    public final RetrofitService service;
    public final EccEncryptor encryptionUtil;
    /**
     * Public and null until the first init call.
     */
    public static RequestFactory INSTANCE = null;

    public RequestFactory(final String url, final String APIKey, final String domain, final String pin, final String commissionToken, final String serviceType,  @Nullable ErrorListener errorListener) {
        service = new RetrofitService.Builder()
                .apiUrl(url)
                .domain(domain)
                .pin(pin)
                .addInterceptor(new HeadersInterceptor(APIKey, serviceType, commissionToken))
                .addInterceptor(new ExceptionInterceptor(errorListener))
                .build();

        encryptionUtil = EccEncryptor.getInstance();
    }

    public static RequestFactory getInstance() {
        if (INSTANCE != null) {
            return INSTANCE;
        }
        // Thrown until init has run once; after that, the most recent init's instance is returned.
        throw new IllegalArgumentException("init() method must call before getInstance()");
    }

    public static synchronized void init(final String url, final String APIKey, final String domain,
                                         final String pin, final String commissionToken, final String serviceType,  @Nullable ErrorListener errorListener) {
        INSTANCE = new RequestFactory(url, APIKey, domain, pin, commissionToken, serviceType, errorListener);
    }

    public RetrofitService getService() {
        return service;
    }

    public Observable<Response<Liveness2DResponseDto>> liveness2D(Bitmap image, String ssn, Size preview) throws IOException {

        String base64Selfie = ImageUtils.toBase64(image);
        String encrypted = encryptionUtil.encrypt(base64Selfie);

        // The size comes from the preview passed in, not from the bitmap.
        CameraSizeRequestDto cameraSize = new CameraSizeRequestDto(preview.getWidth(), preview.getHeight());

        Liveness2DRequestDto requestDto = new Liveness2DRequestDto(encrypted, ssn, encryptionUtil.encodedPublicKey, cameraSize);
        // A new Retrofit proxy is created on each call. observeOn moves only the delivery to the
        // main thread; the request itself runs on the IO scheduler set in RetrofitService.
        return service.create(LivenessApi.class).checkLiveness2d(requestDto)
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Response<Liveness3DResponseDto>> liveness3D(List<List<Landmark>> landmarks,
                                                                  Bitmap image, String ssn, Size preview) throws IOException {
        Gson gson = new Gson();

        // The nested landmark lists become one JSON string, and only that string is encrypted.
        String faceLandmarks = gson.toJson(landmarks);
        String encryptedLandmarks = encryptionUtil.encrypt(faceLandmarks);

        String base64Selfie = ImageUtils.toBase64(image);

        CameraSizeRequestDto cameraSize = new CameraSizeRequestDto(preview.getWidth(), preview.getHeight());

        Liveness3DRequestDto requestDto = new Liveness3DRequestDto(encryptedLandmarks, base64Selfie, ssn, encryptionUtil.encodedPublicKey, cameraSize);
        return service.create(LivenessApi.class).checkLiveness(requestDto)
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Receives the server errors mapped by ExceptionInterceptor. It is passed through init and may
     * be null.
     */
    public interface ErrorListener {
        void onError(BaseException exception);
    }
}
