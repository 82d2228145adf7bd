/*
 * Process-wide store of captured face crops, with one list per step zone, plus the latest bitmaps
 * of a capture. initialize must run before getInstance, or getInstance throws. A second initialize
 * keeps the existing object, including its first bucket count, and only clears the bitmaps and
 * every bucket. LivenessAnalyzer calls initialize with its zone count and also clears the same
 * fields when a capture phase restarts. The add and set methods synchronize on the instance.
 */
package com.lorrilin.liveness;

import android.graphics.Bitmap;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public final class FrameBucketCache {

    public static FrameBucketCache instance;
    /**
     * The list index equals the step zone index, and the number of lists is fixed at construction.
     */
    public final ArrayList<List<FaceCrop>> buckets;
    public final int bucketCount;
    public Bitmap previousBitmap, lastBitmap;
    public Bitmap auditTrailImage;

    public FrameBucketCache(int bucketLength) {
        if (bucketLength <= 0)
            throw new IllegalArgumentException("At least one bucket must be exist, bucket length: " + bucketLength);
        bucketCount = bucketLength;
        buckets = new ArrayList<>(bucketCount);
        for (int i = 0; i < bucketCount; i++)
            buckets.add(new ArrayList<>());
    }

    public synchronized void setLastBitmap(@NonNull Bitmap lastBitmap) {
        this.lastBitmap = lastBitmap;
    }

    /**
     * Only the upper bound is checked; a negative number fails inside ArrayList.get.
     */
    public synchronized void addToBucket(@NonNull FaceCrop faceCrop, @IntRange(from = 0) int bucketNumber) {
        if (bucketNumber > bucketCount - 1)
            throw new IllegalArgumentException("Bucket number must not be greater than total bucket length, bucket number: " + bucketNumber);
        buckets.get(bucketNumber).add(faceCrop);
    }

    public static FrameBucketCache getInstance() {
        if (instance == null)
            throw new IllegalArgumentException("init() method must call before getInstance()");
        return instance;
    }

    public synchronized static void initialize(int bucketCount) {
        // Reset instance if it was created before
        if (instance != null) {
            instance.lastBitmap = null;
            instance.previousBitmap = null;
            instance.auditTrailImage = null;
            for (List<FaceCrop> bucket : instance.buckets)
                bucket.clear();
            return;
        }
        instance = new FrameBucketCache(bucketCount);
    }
}
