/*
 * Request carrying the front and rear card images as strings under the keys frontImage and
 * rearImage. Either may be null, and Gson leaves out null fields by default.
 */
package com.ixnolin.faceet.eid.business.models.network;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

public final class ScanMelliCardRequestDto {

    @SerializedName("frontImage")
    private final String frontImage;

    @SerializedName("rearImage")
    private final String rearImage;

    public ScanMelliCardRequestDto(@Nullable String frontImage, @Nullable String rearImage) {
        this.frontImage = frontImage;
        this.rearImage = rearImage;
    }

    public String getFrontImage() {
        return frontImage;
    }

    public String getRearImage() {
        return rearImage;
    }

}
