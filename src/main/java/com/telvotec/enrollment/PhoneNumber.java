package com.telvotec.enrollment;

public final class PhoneNumber {

    public final String value;

    public PhoneNumber(String value) {
        this.value = value;
    }
}
