/*
 * One shared LruCache, reached through INSTANCE or getInstance, where the observers keep fetched
 * province and city lists.
 */
package com.telvotec.enrollment;

import androidx.collection.LruCache;

public final class CacheHolder {

    public final static CacheHolder INSTANCE = new CacheHolder();
    public final LruCache cache;

    public CacheHolder() {
        // With the default sizeOf each entry counts as 1, so the limit is 4,194,304 entries rather
        // than bytes.
        this.cache = new LruCache<>(1 << 22);
    }

    public static CacheHolder getInstance() {
        return INSTANCE;
    }
}
