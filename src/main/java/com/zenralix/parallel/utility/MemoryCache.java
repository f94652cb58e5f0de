/*
 * Process-wide LRU cache of values keyed by string, shared through a lazily initialized holder
 * singleton.
 */
package com.zenralix.parallel.utility;

import android.util.LruCache;

public final class MemoryCache
{
    public final LruCache<String, Object> cache;
    
    private MemoryCache()
    {
        // sizeOf returns 1, so the limit of 100 counts entries rather than bytes; storing a 101st
        // key evicts the least recently used entry.
        this.cache = new LruCache<String, Object>(100)
                {
                    @Override
                    protected final int sizeOf(String s,Object o)
                    {
                        return 1;
                    }
                };
    }
    
    public static MemoryCache getInstance()
    {
        return MemoryCache.InstanceHolder.INSTANCE;
    }
    
    public final void put(String key,Object value)
    {
        this.cache.put(key,value);
    }
    
    public final Object remove(String key)
    {
        return this.cache.remove(key);
    }
    
    /**
     * Returns null for a missing key and marks a found entry as most recently used;
     * android.util.LruCache throws on a null key.
     */
    public final Object get(String key)
    {
        return this.cache.get(key);
    }
    
    static final class InstanceHolder
    {
        public static final MemoryCache INSTANCE;
        
        static
        {
            INSTANCE = new MemoryCache();
        }
    }
}
