/*
 * Request that adds a card serial and a birth date to the national code and token handed to
 * BaseRequestDto. The birth date is written under the key birthDate and the serial under its field
 * name, cardSerial.
 */
package com.ixnolin.faceet.eid.business.models.network;

import com.telvotec.enrollment.BaseRequestDto;
import com.google.gson.annotations.SerializedName;

public final class GetCustomerInformationRequestDto extends BaseRequestDto {

    private String cardSerial;
    @SerializedName("birthDate")
    private String birthdate;

    public GetCustomerInformationRequestDto(String nationalCode, String authenticationReferenceToken,
                                            String cardSerial, String birthdate) {
        super(nationalCode, authenticationReferenceToken);
        this.cardSerial = cardSerial;
        this.birthdate = birthdate;
    }

    public String getBirthdate() {
        return birthdate;
    }

    public String getCardSerial() {
        return cardSerial;
    }

}
