/*
 * Mutable bean holding a customer's first, last and father names, plus a foreign-prefixed variant
 * of each. No field has @SerializedName, so a reflective JSON reader must find keys equal to the
 * field names, such as foreignFirstName. Each getter returns null until its setter runs or a
 * deserializer fills it.
 */
package com.ixnolin.faceet.eid.business.models.network;

public final class GetCustomerInformationResponseDto {

    private String fatherName;
    private String firstName;
    private String lastName;
    private String foreignFatherName;
    private String foreignFirstName;
    private String foreignLastName;

    public String getFatherName() {
        return fatherName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getForeignFatherName() {
        return foreignFatherName;
    }

    public String getForeignFirstName() {
        return foreignFirstName;
    }

    public String getForeignLastName() {
        return foreignLastName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setFatherName(String fatherName) {
        this.fatherName = fatherName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setForeignFatherName(String foreignFatherName) {
        this.foreignFatherName = foreignFatherName;
    }

    public void setForeignFirstName(String foreignFirstName) {
        this.foreignFirstName = foreignFirstName;
    }

    public void setForeignLastName(String foreignLastName) {
        this.foreignLastName = foreignLastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

}
