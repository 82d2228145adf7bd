package com.ixnolin.faceet.core.business.models;

/**
 * A face key point in the pixels of its frame, sent in the 3D liveness request
 */
public final class Landmark {
    public final float x;
    public final float y;

    public Landmark(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
