/*
 * Read-only city record: a numeric code, a name and the numeric code of its state, exposed only
 * through getters.
 */
package com.ixnolin.faceet.eid.business.models.network;

public final class CityMetadata {

    private int code;
    private String name;
    private int stateCode;

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public int getStateCode() {
        return stateCode;
    }
}
