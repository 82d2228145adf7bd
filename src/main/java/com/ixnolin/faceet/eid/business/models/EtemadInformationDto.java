/*
 * Immutable holder of six optional personal details, any of which may be null. The constructor
 * only stores them, so validate() has to be called separately. validate() checks only the two name
 * fields; email, address, phone and national code pass unchecked.
 */
package com.ixnolin.faceet.eid.business.models;

import androidx.annotation.Nullable;

import com.telvotec.enrollment.InputPatterns;
import com.ixnolin.faceet.eid.business.exceptions.ValidationException;

public final class EtemadInformationDto {

    public final String persianFirstName;
    public final String persianLastName;
    public final String email;
    public final String nationalCode;
    public final String address;
    public final String phoneNumber;


    public void validate() throws ValidationException {
        // A first name that is null, empty or only whitespace is accepted. Otherwise the whole
        // string must match ARABIC_TEXT_PATTERN, because matches() rejects a partial match. For
        // example, "  " passes.
        if (persianFirstName != null && !persianFirstName.trim().isEmpty() &&
                !InputPatterns.ARABIC_TEXT_PATTERN.matcher(persianFirstName).matches()) {
            throw new ValidationException("first name should be persian");
        }
        // The last name follows the same rule. The first name is checked first, so when both are
        // bad only the first-name message is reported.
        if (persianLastName != null && !persianLastName.trim().isEmpty() &&
                !InputPatterns.ARABIC_TEXT_PATTERN.matcher(persianLastName).matches()) {
            throw new ValidationException("last name should be persian");
        }
    }

    /**
     * Parameters run email, address, phone, national code, which is not the field order. All are
     * positional strings, so swapped arguments still compile.
     */
    public EtemadInformationDto(@Nullable String persianFirstName, @Nullable String persianLastName,
                                @Nullable String email, @Nullable String address, @Nullable String phoneNumber,
                                @Nullable String nationalCode) throws ValidationException {
        this.persianFirstName = persianFirstName;
        this.persianLastName = persianLastName;
        this.email = email;
        this.address = address;
        this.phoneNumber = phoneNumber;
        this.nationalCode = nationalCode;
    }

    @Nullable
    public String getAddress() {
        return address;
    }

    @Nullable
    public String getEmail() {
        return email;
    }

    @Nullable
    public String getNationalCode(){
        return nationalCode;
    }

    @Nullable
    public String getPersianFirstName() {
        return persianFirstName;
    }

    @Nullable
    public String getPersianLastName() {
        return persianLastName;
    }

    @Nullable
    public String getPhoneNumber() {
        return phoneNumber;
    }

}
