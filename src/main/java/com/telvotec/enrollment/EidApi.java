/*
 * Declares the enrollment service's HTTP endpoints as a Retrofit interface. Each method POSTs its
 * request DTO as the body to a path relative to the base URL, and returns an RxJava Observable of
 * the Retrofit Response. Wrapping in Response means a non-2xx status is emitted as a value whose
 * code and error body callers must check; only transport or conversion failures reach onError.
 * Nothing is sent until the Observable is subscribed.
 */
package com.telvotec.enrollment;

import com.ixnolin.faceet.eid.business.models.network.GenerateTicketRequestDto;
import com.ixnolin.faceet.eid.business.models.network.GenerateTicketResponseDto;
import com.ixnolin.faceet.eid.business.models.network.GetAddressByPostalCodeRequestDto;
import com.ixnolin.faceet.eid.business.models.network.GetAddressByPostalCodeResponseDto;
import com.ixnolin.faceet.eid.business.models.network.GetCityInformationRequestDto;
import com.ixnolin.faceet.eid.business.models.network.GetCityInformationResponseDto;
import com.ixnolin.faceet.eid.business.models.network.GetCustomerInformationRequestDto;
import com.ixnolin.faceet.eid.business.models.network.GetCustomerInformationResponseDto;
import com.ixnolin.faceet.eid.business.models.network.GetProvinceInformationRequestDto;
import com.ixnolin.faceet.eid.business.models.network.GetProvinceInformationResponseDto;
import com.ixnolin.faceet.eid.business.models.network.IssueCertificateRequestDto;
import com.ixnolin.faceet.eid.business.models.network.IssueCertificateResponseDto;
import com.ixnolin.faceet.eid.business.models.network.RegisterCustomerInformationRequestDto;
import com.ixnolin.faceet.eid.business.models.network.RegisterCustomerInformationResponseDto;
import com.ixnolin.faceet.eid.business.models.network.ScanMelliCardRequestDto;
import com.ixnolin.faceet.eid.business.models.network.ScanMelliCardResponseDto;
import com.ixnolin.faceet.eid.business.models.network.ValidateTicketAndShahkarRequestDto;
import com.ixnolin.faceet.eid.business.models.network.ValidateTicketAndShahkarResponseDto;

import io.reactivex.Observable;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Calls fall into citizen, address and ticket groups; each Observable emits one Response and then
 * completes.
 */
public interface EidApi {
    //----------citizen----------------
    @POST("customer/customer-info")
    Observable<Response<GetCustomerInformationResponseDto>> getCustomerInformation(
            @Body GetCustomerInformationRequestDto getCustomerInformationRequestDto
    );

    @POST("customer/register-customer-info")
    Observable<Response<RegisterCustomerInformationResponseDto>> registerCustomerInformation(
            @Body RegisterCustomerInformationRequestDto registerCustomerInformationRequest
    );

    @POST("certificate/issue-certificate")
    Observable<Response<IssueCertificateResponseDto>> issueCertificate(
            @Body IssueCertificateRequestDto issueCertificateRequestDto
    );

    /**
     * The postal code travels in the body of a POST rather than as a query parameter, as with
     * every call here.
     */
    @POST("external-inquiries/address-by-postal-code")
    Observable<Response<GetAddressByPostalCodeResponseDto>> getAddressByPostalCode(
            @Body GetAddressByPostalCodeRequestDto getAddressByPostalCodeRequestDto
    );

    /**
     * The province and city calls share the country-division v1 prefix and are separate round
     * trips.
     */
    @POST("country-division/v1/province")
    Observable<Response<GetProvinceInformationResponseDto>> getProvinceInformation(
            @Body GetProvinceInformationRequestDto getProvinceInformationRequestDto
            );

    @POST("country-division/v1/city")
    Observable<Response<GetCityInformationResponseDto>> getCityInformation(
            @Body GetCityInformationRequestDto getCityInformationRequestDto
    );

    //------------ticket----------

    @POST("ticket/v1/generate-ticket")
    Observable<Response<GenerateTicketResponseDto>> generateTicket(
            @Body GenerateTicketRequestDto generateTicketRequestDto
    );

    /**
     * Listed among the ticket calls but served under the scan path, not the ticket one.
     */
    @POST("scan/v1/scanIdentificationCard")
    Observable<Response<ScanMelliCardResponseDto>> scanMelliCard(
            @Body ScanMelliCardRequestDto scanMelliCardRequestDto
    );

    /**
     * Validation lives under ticket/v1 like ticket generation, so both depend on the same
     * versioned prefix.
     */
    @POST("ticket/v1/validate-ticket-and-shahkar")
    Observable<Response<ValidateTicketAndShahkarResponseDto>> validateTicketAndShahkar(
            @Body ValidateTicketAndShahkarRequestDto validateTicketAndShahkarRequestDto);
}
