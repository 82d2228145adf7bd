/*
 * Result of a card scan, filled by Gson, whose Java names differ from its JSON keys: nationalCode
 * goes into ssn, birthDate into birthdate and nationalCardSerial into serial. Callers must use
 * getSsn() to get the national code.
 */
package com.ixnolin.faceet.eid.business.models.network;

import com.google.gson.annotations.SerializedName;

public final class ScanMelliCardResponseDto {

    @SerializedName("nationalCode")
    private String ssn;
    @SerializedName("birthDate")
    private String birthdate;
    @SerializedName("nationalCardSerial")
    private String serial;

    public String getBirthdate() {
        return birthdate;
    }

    public String getSerial() {
        return serial;
    }

    public String getSsn() {
        return ssn;
    }

    public void setBirthdate(String birthdate) {
        this.birthdate = birthdate;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setSsn(String ssn) {
        this.ssn = ssn;
    }

}
