/*
 * Adapts android.util.LruCache to the Cache interface. Each entry counts as one unit, so cacheSize
 * is the entry limit, and maxSize is stored separately to report it.
 */
package com.tordenix.rum.android.sdk.websession;

import android.util.LruCache;

import java.util.Map;

public class SimpleLruCache<K, V> implements Cache<K, V> {

    public final LruCache<K, V> lru;

    public final int maxSize;

    public SimpleLruCache(int cacheSize) {
        maxSize = cacheSize;
        lru = new LruCache<>(cacheSize);
    }

    @Override
    public V get(K key) {
        return lru.get(key);
    }

    @Override
    public V put(K key, V value) {
        return lru.put(key, value);
    }

    @Override
    public V remove(K key) {
        return lru.remove(key);
    }

    @Override
    public int size() {
        return lru.size();
    }

    @Override
    public int maxSize() {
        return maxSize;
    }

    @Override
    public void clear() {
        lru.evictAll();
    }

    @Override
    public boolean containsKey(K key) {
        // Uses get, which returns null for an absent key and also marks a present key as recently
        // used.
        return null != lru.get(key);
    }

    @Override
    public Map<K, V> snapshot() {
        // LruCache returns a copy ordered from least to most recently used.
        return lru.snapshot();
    }
}
