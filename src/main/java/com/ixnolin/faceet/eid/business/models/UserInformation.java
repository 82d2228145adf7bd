/*
 * Immutable snapshot of a user's national code, phone, address and postal code plus a traceId.
 * Every field is public and final with no null checks, so any value may be null.
 */
package com.ixnolin.faceet.eid.business.models;

public final class UserInformation {

    public final String nationalCode;
    public final String phoneNumber;
    public final String address;
    public final String postalCode;
    public final String traceId;

    public UserInformation(String nationalCode, String phoneNumber, String address, String postalCode,
                           String traceId) {
        this.nationalCode = nationalCode;
        this.phoneNumber = phoneNumber;
        this.address = address;
        this.postalCode = postalCode;
        this.traceId = traceId;
    }

    public String getAddress() {
        return address;
    }

    public String getNationalCode() {
        return nationalCode;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getTraceId() {
        return traceId;
    }

    /**
     * Builds one line per field, joined by newlines. The order differs from the constructor, since
     * postalCode comes before address. A null field prints as the text null, for example
     * "nationalCode= null".
     */
    @Override
    public String toString() {
        return "nationalCode= " + nationalCode +
                "\nphoneNumber= " + phoneNumber +
                "\npostalCode= " + postalCode +
                "\naddress= " + address +
                "\ntraceId= " + traceId;
    }

}
