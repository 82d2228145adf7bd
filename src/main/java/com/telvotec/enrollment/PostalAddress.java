package com.telvotec.enrollment;

/**
 * The address the postal-code inquiry answers: its text, whether the user may edit it, and the server's hash
 * of it, which the registration sends back.
 */
public final class PostalAddress {
    public final String address;
    public final boolean editable;
    public final String hashedAddress;

    /**
     * All fields are final, so each inquiry answer makes a new PostalAddress.
     */
    public PostalAddress(String address, boolean editable, String hashedAddress) {
        this.address = address;
        this.editable = editable;
        this.hashedAddress = hashedAddress;
    }
}
