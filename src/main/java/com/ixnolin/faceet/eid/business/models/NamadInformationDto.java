/*
 * Holds personal details in which the first name, last name and shahabCode are mandatory and the
 * rest are optional. The constructor just stores the eight strings, and validate() enforces the
 * rules afterwards. validate() stops at the first failure, in the order first name, last name,
 * father name, shahabCode, and throws a ValidationException whose message names the failing field.
 */
package com.ixnolin.faceet.eid.business.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telvotec.enrollment.InputPatterns;
import com.ixnolin.faceet.eid.business.exceptions.ValidationException;

public final class NamadInformationDto {

    public final String persianFirstName;
    public final String persianLastName;
    public final String persianFatherName;
    public final String email;
    public final String shahabCode;
    public final String address;
    public final String phoneNumber;

    public final String nationalCode;


    public void validate() throws ValidationException {
        if (persianFirstName == null) {
            throw new ValidationException("first name required");
        }
        // A non-null first name gets no blank exemption, so an empty string reaches the pattern
        // and passes only if ARABIC_TEXT_PATTERN fully matches it. The same holds for the last
        // name below.
        if (!InputPatterns.ARABIC_TEXT_PATTERN.matcher(persianFirstName).matches()) {
            throw new ValidationException("first name should be persian");
        }
        if (persianLastName == null) {
            throw new ValidationException("last name required");
        }
        if (!InputPatterns.ARABIC_TEXT_PATTERN.matcher(persianLastName).matches()) {
            throw new ValidationException("last name should be persian");
        }
        // The father name is optional: null, empty or whitespace-only passes, and anything else
        // must fully match the pattern.
        if (persianFatherName != null && !persianFatherName.trim().isEmpty() &&
                !InputPatterns.ARABIC_TEXT_PATTERN.matcher(persianFatherName).matches()) {
            throw new ValidationException("father name should be persian");
        }
        // Only null is rejected here. The content and format of shahabCode are not checked, so an
        // empty string passes.
        if (shahabCode == null) {
            throw new ValidationException("shahab code required");
        }
    }

    public NamadInformationDto(@NonNull String persianFirstName, @NonNull String persianLastName,
                               @Nullable String persianFatherName, @Nullable String email, @NonNull String shahabCode,
                               @Nullable String address, @Nullable String phoneNumber, @Nullable String nationalCode) throws ValidationException {
        this.persianFirstName = persianFirstName;
        this.persianLastName = persianLastName;
        this.persianFatherName = persianFatherName;
        this.email = email;
        this.shahabCode = shahabCode;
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


    public String getPersianFatherName() {
        return persianFatherName;
    }

    public String getPersianFirstName() {
        return persianFirstName;
    }

    public String getPersianLastName() {
        return persianLastName;
    }

    @Nullable
    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getShahabCode() {
        return shahabCode;
    }

}
