/*
 * Generic key-value cache contract with a capacity reported by maxSize and a Map snapshot.
 */
package com.tordenix.rum.android.sdk.websession;

import java.util.Map;

public interface Cache<K, V> {

    V get(K key);

    V put(K key, V value);

    V remove(K key);

    int size();

    int maxSize();

    void clear();

    boolean containsKey(K key);

    Map<K, V> snapshot();
}
