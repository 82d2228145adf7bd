/*
 * Request body carrying a single state code, fixed at construction and readable through its
 * getter.
 */
package com.ixnolin.faceet.eid.business.models.network;

public final class GetCityInformationRequestDto {

    private final int stateCode;

    public GetCityInformationRequestDto(int stateCode) {
        this.stateCode = stateCode;
    }

    public int getStateCode() {
        return stateCode;
    }
}
