package com.telvotec.enrollment;

/**
 * The person a national card names: national code, card serial and birth date (yyyyMMdd, Jalali), and the
 * names once the server gives them.
 */
public final class PersonName {
    public final String melliCode;
    public final String serial;
    public final String birthDate;
    public String firstName;
    public String lastName;
    public String fatherName;

    public PersonName(String melliCode, String serial, String birthDate) {
        this.melliCode = melliCode;
        this.serial = serial;
        this.birthDate = birthDate;
    }

    public String getMelliCode() {
        return melliCode;
    }

    public String getFirstName() {
        return firstName;
    }
}
