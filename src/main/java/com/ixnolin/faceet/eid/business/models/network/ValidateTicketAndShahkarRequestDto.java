/*
 * Holds the national code, mobile number and ticket of a request as final fields set once by the
 * constructor; the Gson @SerializedName annotations fix the JSON keys, so renaming a Java field
 * leaves the serialized names unchanged.
 */
package com.ixnolin.faceet.eid.business.models.network;

import com.google.gson.annotations.SerializedName;

public final class ValidateTicketAndShahkarRequestDto {

    @SerializedName("nationalCode")
    private final String nationalCode;

    @SerializedName("mobileNumber")
    private final String mobileNumber;

    @SerializedName("ticket")
    private final String ticket;

    /**
     * No argument is checked, so null or empty values are stored as given.
     */
    public ValidateTicketAndShahkarRequestDto(String nationalCode, String mobileNumber, String ticket) {
        this.nationalCode = nationalCode;
        this.mobileNumber = mobileNumber;
        this.ticket = ticket;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getNationalCode() {
        return nationalCode;
    }

    public String getTicket() {
        return ticket;
    }

}
