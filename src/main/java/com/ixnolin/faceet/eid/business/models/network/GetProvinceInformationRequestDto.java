/*
 * Request type with no fields; Gson serializes it as an empty JSON object.
 */
package com.ixnolin.faceet.eid.business.models.network;

public final class GetProvinceInformationRequestDto {

}
