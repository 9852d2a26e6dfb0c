/*
 * Implements LruCacheApi on top of android.util.LruCache, forwarding the cache calls to it and
 * keeping the capacity given at construction. With the default entry size of one, capacity is a
 * count of entries; adding past it evicts the least recently used entry.
 */
package com.tordenix.rum.android.sdk.h0;

import android.util.LruCache;

import java.util.Map;

public class LruCacheAdapter<K, V> implements LruCacheApi<K, V> {
    public final int maxSize;
    public final LruCache<K, V> cache;

    public LruCacheAdapter(int capacity) {
        this.maxSize = capacity;
        this.cache = new LruCache<>(capacity);
    }

    @Override
    public V get(K key) {
        return cache.get(key);
    }

    @Override
    public V put(K key, V value) {
        return cache.put(key, value);
    }

    @Override
    public V remove(K key) {
        return cache.remove(key);
    }

    @Override
    public int size() {
        return cache.size();
    }

    @Override
    public int capacity() {
        return maxSize;
    }

    @Override
    public void clear() {
        cache.evictAll();
    }

    @Override
    public boolean containsKey(K key) {
        // get counts as an access, so checking membership also marks the entry most recently used.
        return cache.get(key) != null;
    }

    @Override
    public Map<K, V> snapshot(){
        return cache.snapshot();
    }
}
