/*
 * Immutable description of one customer address, set in a single constructor call and read back
 * only through getters. It is the element that RegisterCustomerInformationRequestDto wraps in its
 * address list.
 */
package com.ixnolin.faceet.eid.business.models.network;

public final class CustomerRegisterAddress {

    private final AddressType addressType;
    private final String postalAddress;
    private final String postalCode;
    private final String phoneNumber;
    private final String cityCode;
    private final String stateCode;
    /**
     * Opaque string carried unchanged; GetAddressByPostalCodeResponseDto exposes a field of the
     * same name.
     */
    private final String hashedAddress;

    /**
     * Five of the seven parameters are consecutive strings (postalAddress, postalCode,
     * phoneNumber, cityCode, stateCode), so swapped arguments compile without error, and nothing
     * is validated.
     */
    public CustomerRegisterAddress(AddressType addressType, String postalAddress, String postalCode,
                                   String phoneNumber, String cityCode, String stateCode, String hashedAddress) {
        this.addressType = addressType;
        this.postalAddress = postalAddress;
        this.postalCode = postalCode;
        this.phoneNumber = phoneNumber;
        this.cityCode = cityCode;
        this.stateCode = stateCode;
        this.hashedAddress = hashedAddress;
    }

    public AddressType getAddressType() {
        return addressType;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getHashedAddress() {
        return hashedAddress;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPostalAddress() {
        return postalAddress;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getStateCode() {
        return stateCode;
    }

}
