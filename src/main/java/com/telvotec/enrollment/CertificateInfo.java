package com.telvotec.enrollment;

/**
 * Holder of the user's data that goes into the enrollment key pair and its certificate request.
 */
public final class CertificateInfo {
    public final String firstName;
    public final String lastName;
    public final String fatherName;
    public final String email;
    public final String serialNumber;
    public final String phone;
    public final String melliCode;

    public CertificateInfo(String firstName, String lastName, String fatherName, String email,
                           String serialNumber, String phone, String melliCode) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.fatherName = fatherName;
        this.email = email;
        this.serialNumber = serialNumber;
        this.phone = phone;
        this.melliCode = melliCode;
    }
}
