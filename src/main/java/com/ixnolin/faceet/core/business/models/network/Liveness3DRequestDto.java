/*
 * Request body for a 3D liveness check, holding five values fixed at construction and serialised
 * through Gson, where @SerializedName decides each JSON key. It follows the 2D request but carries
 * the audit trail image as a separate field of its own.
 */
package com.ixnolin.faceet.core.business.models.network;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * Information sent to the server for a 3D liveness check
 */
public final class Liveness3DRequestDto {
    /**
     * Face models are sent under cipherMessage, the key the 2D request uses for its image. The two
     * bodies therefore share that key name with different contents.
     */
    @SerializedName("cipherMessage")
    private final String faceModels;
    @SerializedName("auditTrailImage")
    private final String auditTrailImage;
    @SerializedName("nationalCode")
    private final String ssn;
    @SerializedName("publicKey")
    private final String publicKey;
    @SerializedName("cameraSize")
    private final CameraSizeRequestDto cameraSize;

    public Liveness3DRequestDto(@NonNull String faceModels, @NonNull String auditTrailImage, @NonNull String ssn,
                                @NonNull String publicKey, @NonNull CameraSizeRequestDto cameraSize) {
        this.faceModels = faceModels;
        this.auditTrailImage = auditTrailImage;
        this.ssn = ssn;
        this.publicKey = publicKey;
        this.cameraSize = cameraSize;
    }

    /**
     * @return audit trail image
     */
    public String getAuditTrailImage() {
        return auditTrailImage;
    }

    /**
     * @return camera size
     */
    public CameraSizeRequestDto getCameraSize() {
        return cameraSize;
    }

    /**
     * @return face models
     */
    public String getFaceModels() {
        return faceModels;
    }

    /**
     * @return public key
     */
    public String getPublicKey() {
        return publicKey;
    }

    /**
     * @return user Ssn(nationalCode)
     */
    public String getSsn() {
        return ssn;
    }
}
