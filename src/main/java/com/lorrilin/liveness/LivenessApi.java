/*
 * Retrofit interface for the 3D and 2D liveness checks. Each method posts its request DTO as the
 * body to a path relative to the base URL.
 */
package com.lorrilin.liveness;

import com.ixnolin.faceet.core.business.models.network.Liveness2DRequestDto;
import com.ixnolin.faceet.core.business.models.network.Liveness2DResponseDto;
import com.ixnolin.faceet.core.business.models.network.Liveness3DRequestDto;
import com.ixnolin.faceet.core.business.models.network.Liveness3DResponseDto;

import io.reactivex.Observable;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface LivenessApi {

    /**
     * Wrapping the body in Response means HTTP error statuses arrive as items; only network or
     * conversion failures go to onError.
     */
    @POST("authenticate/v1/checkLiveness")
    Observable<Response<Liveness3DResponseDto>> checkLiveness(@Body Liveness3DRequestDto requestDto);

    @POST("authenticate/v1/checkLiveness2d")
    Observable<Response<Liveness2DResponseDto>> checkLiveness2d(@Body Liveness2DRequestDto requestDto);
}
