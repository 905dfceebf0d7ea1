package com.fentanix.imex.impl;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map of at most maxEntries entries that drops the least recently used entry when a put goes
 * past that size. A cache made with shared set to true may be used by several threads at once.
 */
public class LRUObjectCache<K, V> extends LinkedHashMap<K, V> {

    private final int maxEntries;
    private final boolean shared;

    public LRUObjectCache(int maxEntries) {
        this(maxEntries, false);
    }

    public LRUObjectCache(int maxEntries, boolean shared) {
        super(16, 0.75f, true);
        this.maxEntries = maxEntries;
        this.shared = shared;
    }

    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxEntries;
    }

    public V get(Object key) {
        if (!shared) {
            return super.get(key);
        }
        synchronized (this) {
            return super.get(key);
        }
    }

    public V put(K key, V value) {
        if (!shared) {
            return super.put(key, value);
        }
        synchronized (this) {
            return super.put(key, value);
        }
    }

    public boolean containsKey(Object key) {
        if (!shared) {
            return super.containsKey(key);
        }
        synchronized (this) {
            return super.containsKey(key);
        }
    }
}
