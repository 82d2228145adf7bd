/*
 * Immutable wrapper for a phone number string, stored as given without validation.
 */
package com.telvotec.enrollment;

public final class PhoneNumber {

    public final String number;

    public PhoneNumber(String value) {
        this.number = value;
    }
}
