/*
 * Immutable Gson request body for a 2D-to-2D match. It carries the liveness reference token and
 * identifies the person by national code and national card serial number instead of a picture.
 */
package com.ixnolin.faceet.business.models.network;

import com.google.gson.annotations.SerializedName;

public final class Match2D2DBySsnRequestDto {

    @SerializedName("nationalCode")
    private final String ssn;
    @SerializedName("livenessReferenceToken")
    private final String livenessReferenceToken;
    @SerializedName("nationalCardSerialNumber")
    private final String nationalCardSerialNumber;

    public Match2D2DBySsnRequestDto(String ssn, String livenessReferenceToken, String nationalCardSerialNumber) {
        this.ssn = ssn;
        this.livenessReferenceToken = livenessReferenceToken;
        this.nationalCardSerialNumber = nationalCardSerialNumber;
    }

    public String getLivenessReferenceToken() {
        return livenessReferenceToken;
    }

    public String getNationalCardSerialNumber() {
        return nationalCardSerialNumber;
    }

    public String getSsn() {
        return ssn;
    }
}
