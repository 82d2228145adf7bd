/*
 * Retrofit declaration of two POST endpoints under authenticate/v1, each sending its request DTO
 * as the body. Both emit the whole Retrofit Response, so callers see non-2xx results through
 * onNext and inspect the status and error body themselves.
 */
package com.authentication;

import com.ixnolin.faceet.business.models.network.Match2D2DByPictureRequestDto;
import com.ixnolin.faceet.business.models.network.Match2D2DBySsnRequestDto;
import com.ixnolin.faceet.business.models.network.Match2D2DResponseDto;

import io.reactivex.Observable;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface AuthenticationApi {

	@POST("authenticate/v1/authenticateByPicture")
	Observable<Response<Match2D2DResponseDto>> authenticateByPicture(@Body Match2D2DByPictureRequestDto request);

	@POST("authenticate/v1/authenticateByNationalCode")
	Observable<Response<Match2D2DResponseDto>> authenticateBySsn(@Body Match2D2DBySsnRequestDto request);
}
