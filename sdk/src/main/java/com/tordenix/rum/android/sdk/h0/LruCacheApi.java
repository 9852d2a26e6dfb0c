/*
 * Declares the cache operations WebViewEntries uses, so its storage can be swapped through
 * setCache.
 */
package com.tordenix.rum.android.sdk.h0;

import java.util.Map;

public interface LruCacheApi<K, V> {

    V get(K key);

    V put(K key, V value);

    V remove(K key);

    int size();

    int capacity();

    void clear();

    boolean containsKey(K key);

    Map<K, V> snapshot();
}
