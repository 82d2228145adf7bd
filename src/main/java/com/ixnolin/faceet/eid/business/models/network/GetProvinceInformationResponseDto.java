/*
 * Response filled by Gson that wraps a list of ProvinceMetadata under the key provincesMetadata.
 * The list is null when the key is missing, and the getter returns the stored list itself.
 */
package com.ixnolin.faceet.eid.business.models.network;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class GetProvinceInformationResponseDto {

    @SerializedName("provincesMetadata")
    private List<ProvinceMetadata> provincesMetadata;

    public List<ProvinceMetadata> getProvincesMetadata() {
        return provincesMetadata;
    }

    public void setProvincesMetadata(List<ProvinceMetadata> provincesMetadata) {
        this.provincesMetadata = provincesMetadata;
    }

}
