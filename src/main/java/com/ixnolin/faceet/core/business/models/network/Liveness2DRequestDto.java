/*
 * Request body for a 2D liveness check, built once with all four values and serialised with Gson.
 * The @SerializedName annotations, not the Java field names, decide the JSON keys.
 */
package com.ixnolin.faceet.core.business.models.network;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * Information sent to the server for a 2D liveness check
 */
public class Liveness2DRequestDto {
    /**
     * The image is sent under the JSON key cipherMessage, not auditTrailImage. The 3D request uses
     * that same key for its face models, so the two request bodies share the key but not its
     * meaning.
     */
    @SerializedName("cipherMessage")
    private final String auditTrailImage;
    /**
     * The Java name ssn goes out as nationalCode.
     */
    @SerializedName("nationalCode")
    private final String ssn;
    @SerializedName("publicKey")
    private final String publicKey;
    @SerializedName("cameraSize")
    private final CameraSizeRequestDto cameraSize;

    public Liveness2DRequestDto(@NonNull String auditTrailImage, @NonNull String ssn, @NonNull String publicKey, @NonNull CameraSizeRequestDto cameraSize) {
        this.auditTrailImage = auditTrailImage;
        this.ssn = ssn;
        this.publicKey = publicKey;
        this.cameraSize = cameraSize;
    }

    /**
     * @return cipher image file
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
