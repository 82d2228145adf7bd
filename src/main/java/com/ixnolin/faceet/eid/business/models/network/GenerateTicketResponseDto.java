/*
 * Response read by Gson that holds one long, remainingTimeUntilExpiration. The value stays 0 when
 * the key is absent, and this class does not fix its unit.
 */
package com.ixnolin.faceet.eid.business.models.network;

import com.google.gson.annotations.SerializedName;

public final class GenerateTicketResponseDto {

    @SerializedName("remainingTimeUntilExpiration")
    private long remainingTimeUntilExpiration;

    public long getRemainingTimeUntilExpiration() {
        return remainingTimeUntilExpiration;
    }

    public void setRemainingTimeUntilExpiration(long remainingTimeUntilExpiration) {
        this.remainingTimeUntilExpiration = remainingTimeUntilExpiration;
    }

}
