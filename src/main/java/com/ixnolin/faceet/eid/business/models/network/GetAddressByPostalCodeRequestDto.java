/*
 * Immutable request to look up an address by postal code. It also carries the national code and an
 * authentication reference token. Gson writes the three fields under the keys given in
 * @SerializedName.
 */
package com.ixnolin.faceet.eid.business.models.network;

import com.google.gson.annotations.SerializedName;

public final class GetAddressByPostalCodeRequestDto {

    @SerializedName("nationalCode")
    private final String nationalCode;

    @SerializedName("authenticationReferenceToken")
    private final String authenticationReferenceToken;

    @SerializedName("postalCode")
    private final String postalCode;

    /**
     * The leading strings are positional, national code first and then the token, so swapping them
     * still compiles.
     */
    public GetAddressByPostalCodeRequestDto(String nationalCode, String authenticationReferenceToken,
                                            String postalCode) {
        this.nationalCode = nationalCode;
        this.authenticationReferenceToken = authenticationReferenceToken;
        this.postalCode = postalCode;
    }

    public String getAuthenticationReferenceToken() {
        return authenticationReferenceToken;
    }

    public String getNationalCode() {
        return nationalCode;
    }

    public String getPostalCode() {
        return postalCode;
    }

}
