package com.ixnolin.faceet.eid.business.models.network;

import com.google.gson.annotations.SerializedName;

public final class GetAddressByPostalCodeResponseDto {

    @SerializedName("province")
    private final String province;

    @SerializedName("townShip")
    private final String townShip;

    @SerializedName("localityName")
    private final String localityName;

    @SerializedName("address")
    private final String address;

    /**
     * If the JSON lacks this key, the boolean stays false and the address reads as not editable.
     */
    @SerializedName("isAddressEditable")
    private final boolean isAddressEditable;

    /**
     * Opaque value passed on unchanged; CustomerRegisterAddress has a hashedAddress field of the
     * same name.
     */
    @SerializedName("hashedAddress")
    private final String hashedAddress;

    public GetAddressByPostalCodeResponseDto(String province, String townShip, String localityName, String address,
                                             boolean isAddressEditable, String hashedAddress) {
        this.province = province;
        this.townShip = townShip;
        this.localityName = localityName;
        this.address = address;
        this.isAddressEditable = isAddressEditable;
        this.hashedAddress = hashedAddress;
    }

    public String getAddress() {
        return address;
    }

    public String getHashedAddress() {
        return hashedAddress;
    }

    public String getLocalityName() {
        return localityName;
    }

    public String getProvince() {
        return province;
    }

    public String getTownShip() {
        return townShip;
    }

    public boolean isAddressEditable() {
        return isAddressEditable;
    }

}
