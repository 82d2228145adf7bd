package com.ixnolin.faceet.core.business.models.network;

/**
 * Represent response of Liveness 3D result
 */
public class Liveness3DResponseDto {
    /**
     * Liveness2DResponseDto extends this class, so changes here also shape 2D responses. live
     * stays false unless set.
     */
    private boolean live;
    private String livenessReferenceToken;

    /**
     * @return reference token of this liveness check
     */
    public String getLivenessReferenceToken() {
        return livenessReferenceToken;
    }

    /**
     * @return result of liveness check(success or failed)
     */
    public boolean isLive() {
        return live;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    public void setLivenessReferenceToken(String livenessReferenceToken) {
        this.livenessReferenceToken = livenessReferenceToken;
    }
}
