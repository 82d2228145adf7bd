/*
 * Immutable registration request combining identity data, one address and a signature photo, on
 * top of the national code and token held by BaseRequestDto. The single address given to the
 * constructor is wrapped in a one-element list: the serialized form carries addresses as a list,
 * while the getter exposes just that entry. Gson writes birthdate under the key birthDate and
 * every other field under its own name.
 */
package com.ixnolin.faceet.eid.business.models.network;

import com.telvotec.enrollment.BaseRequestDto;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public final class RegisterCustomerInformationRequestDto extends BaseRequestDto {

    private final String email;
    private final String foreignName;
    private final String foreignLastName;
    private final String foreignFatherName;
    private final MarriageStatus marriageStatus;
    /**
     * Sized for one element. The constructor adds exactly one address, and no shown method adds or
     * removes entries, so after construction the list holds one entry.
     */
    private final List<CustomerRegisterAddress> customerRegisterAddresses = new ArrayList<>(1);
    private final String signaturePhoto;
    private final String cardSerial;
    @SerializedName("birthDate")
    private final String birthdate;
    private final String shahabCode;

    /**
     * The token comes first in this signature but second in the super call, which takes
     * (nationalCode, authenticationReferenceToken). There are twelve positional parameters, ten of
     * them strings, so misordered arguments still compile.
     */
    public RegisterCustomerInformationRequestDto(String authenticationReferenceToken, String nationalCode,
                                                 String email, String foreignName, String foreignLastName,
                                                 String foreignFatherName, MarriageStatus marriageStatus,
                                                 CustomerRegisterAddress customerRegisterAddress,
                                                 String signaturePhoto, String cardSerial, String birthdate,
                                                 String shahabCode) {
        super(nationalCode, authenticationReferenceToken);
        this.email = email;
        this.foreignName = foreignName;
        this.foreignLastName = foreignLastName;
        this.foreignFatherName = foreignFatherName;
        this.marriageStatus = marriageStatus;
        // A null address is still added. The list then holds one null entry, and
        // getCustomerRegisterAddress() returns null.
        this.customerRegisterAddresses.add(customerRegisterAddress);
        this.signaturePhoto = signaturePhoto;
        this.cardSerial = cardSerial;
        this.birthdate = birthdate;
        this.shahabCode = shahabCode;
    }

    public String getBirthdate() {
        return birthdate;
    }

    public String getCardSerial() {
        return cardSerial;
    }

    /**
     * Index 0 always exists here because the constructor added one entry.
     */
    public CustomerRegisterAddress getCustomerRegisterAddress() {
        return customerRegisterAddresses.get(0);
    }

    public String getEmail() {
        return email;
    }

    public String getForeignFatherName() {
        return foreignFatherName;
    }

    public String getForeignLastName() {
        return foreignLastName;
    }

    public String getForeignName() {
        return foreignName;
    }

    public MarriageStatus getMarriageStatus() {
        return marriageStatus;
    }

    public String getShahabCode() {
        return shahabCode;
    }

    public String getSignaturePhoto() {
        return signaturePhoto;
    }

}
