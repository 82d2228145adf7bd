package com.ixnolin.faceet.core.business.models.network;

import com.google.gson.annotations.SerializedName;

/**
 * Size of the camera frame the sent image was taken from
 */
public final class CameraSizeRequestDto {
    @SerializedName("width")
    private final int width;
    @SerializedName("height")
    private final int height;

    public CameraSizeRequestDto(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
