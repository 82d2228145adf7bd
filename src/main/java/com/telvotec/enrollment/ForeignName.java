package com.telvotec.enrollment;

/**
 * The person's names in Latin letters, as the customer information answers them.
 */
public final class ForeignName {
    public final String firstName;
    public final String lastName;
    public final String fatherName;

    public ForeignName(String firstName, String lastName, String fatherName) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.fatherName = fatherName;
    }
}
