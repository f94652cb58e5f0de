package com.zenralix.doubleagent.utility;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map whose readers never lock: every write copies the contents into a new map and publishes it,
 * so a read sees either the map before or after a write, never one in between. Writers are
 * serialised on this map.
 */
public class CopyOnWriteMap<K, V> extends AbstractMap<K, V> {
    private volatile Map<K, V> mMap = Collections.emptyMap();

    @Override
    public V get(Object key) {
        return mMap.get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return mMap.containsKey(key);
    }

    @Override
    public int size() {
        return mMap.size();
    }

    @Override
    public synchronized V put(K key, V value) {
        Map<K, V> copy = new HashMap<>(mMap);
        V previous = copy.put(key, value);
        mMap = copy;
        return previous;
    }

    @Override
    public synchronized V remove(Object key) {
        if (!mMap.containsKey(key)) {
            return null;
        }
        Map<K, V> copy = new HashMap<>(mMap);
        V previous = copy.remove(key);
        mMap = copy;
        return previous;
    }

    @Override
    public synchronized void clear() {
        mMap = Collections.emptyMap();
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return Collections.unmodifiableMap(mMap).entrySet();
    }
}
