/*
 * Request for generating a ticket, written by Gson under the keys nationalCode and mobileNumber.
 * Both values may be null and are stored without checks.
 */
package com.ixnolin.faceet.eid.business.models.network;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

public final class GenerateTicketRequestDto {

    @SerializedName("nationalCode")
    private final String nationalCode;

    @SerializedName("mobileNumber")
    private final String mobileNumber;

    public GenerateTicketRequestDto(@Nullable String nationalCode, @Nullable String mobileNumber) {
        this.nationalCode = nationalCode;
        this.mobileNumber = mobileNumber;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getNationalCode() {
        return nationalCode;
    }

}
