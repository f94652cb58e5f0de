package com.zenralix.parallel;

import android.graphics.drawable.Drawable;
import android.util.LruCache;

import com.zenralix.parallel.utility.MemoryCache;

/**
 * The process's in-memory caches, released together when memory runs low: the app icons that
 * ImageLoader2 has loaded, by package name, and MemoryCache's store.
 */
public final class CacheManager {
    private static final CacheManager INSTANCE = new CacheManager();
    final LruCache<String, Drawable> icons = new LruCache<>(100);
    public final LruCache<String, Object> memoryCache = MemoryCache.getInstance().cache;

    private CacheManager() {
    }

    public static CacheManager getInstance() {
        return INSTANCE;
    }

    public void clear() {
        icons.evictAll();
    }
}
