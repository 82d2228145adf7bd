/*
 * Read-only province record of a numeric code and a name.
 */
package com.ixnolin.faceet.eid.business.models.network;

public final class ProvinceMetadata {

    private int code;
    private String name;

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
