/*
 * Response filled by Gson that wraps a list of CityMetadata under the key citiesMetadata. The list
 * is null when the key is absent.
 */
package com.ixnolin.faceet.eid.business.models.network;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class GetCityInformationResponseDto {

    @SerializedName("citiesMetadata")
    private List<CityMetadata> citiesMetadata;

    public List<CityMetadata> getCitiesMetadata() {
        return citiesMetadata;
    }

    public void setCitiesMetadata(List<CityMetadata> citiesMetadata) {
        this.citiesMetadata = citiesMetadata;
    }

}
