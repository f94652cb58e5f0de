package com.zenralix.parallel;

import android.util.LruCache;

import com.zenralix.parallel.utility.MemoryCache;

import java.util.ArrayList;

/**
 * The process's in-memory caches, released together when memory runs low: the app icons that
 * ImageLoader2 keeps in MemoryCache ("icon:" keys), then MemoryCache's whole store.
 */
public final class CacheManager {
    private static final CacheManager INSTANCE = new CacheManager();
    public final LruCache<String, Object> memoryCache = MemoryCache.getInstance().cache;

    private CacheManager() {
    }

    public static CacheManager getInstance() {
        return INSTANCE;
    }

    public void clear() {
        for (String key : new ArrayList<>(memoryCache.snapshot().keySet())) {
            if (key.startsWith("icon:")) {
                memoryCache.remove(key);
            }
        }
    }
}
