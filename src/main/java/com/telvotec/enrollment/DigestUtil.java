package com.telvotec.enrollment;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 digest of the signed content (the algorithm of the SHA256WithRSA signature it goes with).
 */
public final class DigestUtil {

    private DigestUtil() {
    }

    public static byte[] digest(byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }
}
