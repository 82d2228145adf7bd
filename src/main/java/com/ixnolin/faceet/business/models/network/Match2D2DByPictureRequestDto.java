/*
 * Immutable Gson request body that pairs a national code, a liveness reference token and a picture
 * string for a 2D-to-2D match.
 */
package com.ixnolin.faceet.business.models.network;

import com.google.gson.annotations.SerializedName;

public final class Match2D2DByPictureRequestDto {

    /**
     * Gson writes this field under the key nationalCode, so renaming the Java field leaves the
     * JSON unchanged.
     */
    @SerializedName("nationalCode")
    private final String ssn;
    @SerializedName("livenessReferenceToken")
    private final String livenessReferenceToken;
    @SerializedName("picture")
    private final String userImage;

    public Match2D2DByPictureRequestDto(String ssn, String livenessReferenceToken, String userImage) {
        this.ssn = ssn;
        this.livenessReferenceToken = livenessReferenceToken;
        this.userImage = userImage;
    }

    public String getLivenessReferenceToken() {
        return livenessReferenceToken;
    }

    public String getSsn() {
        return ssn;
    }

    public String getUserImage() {
        return userImage;
    }
}
