/*
 * Keeps a process-wide registry of WebViewEntry objects keyed by the string
 * WebViewUtils.getViewKey derives from each WebView, held in an LRU cache of 20 entries by
 * default. Each method here reaches the cache only inside the LOCK monitor, and setCache or
 * resetCache swap the backing cache under the same lock. Lookups by view return null, or false,
 * when the view or its key is null, so the cache is never queried with a null key.
 */
package com.tordenix.rum.android.sdk.h0;

import android.webkit.WebView;

import com.tordenix.rum.android.sdk.b1.WebViewUtils;

import java.util.Map;

public final class WebViewEntries {
    /**
     * Replaced by setCache and resetCache, which is why it is not final.
     */
    public static LruCacheApi<String, WebViewEntry> cache;
    public static final int DEFAULT_CAPACITY = 20;
    public static final Object LOCK = new Object();

    static {
        // With 20 slots, adding a 21st distinct key evicts the least recently used entry.
        cache = new LruCacheAdapter<>(DEFAULT_CAPACITY);
    }
    public static void setCache(LruCacheApi<String, WebViewEntry> impl) {
        synchronized (LOCK) {
            cache = impl;
        }
    }

    public static void resetCache() {
        synchronized (LOCK) {
            cache = new LruCacheAdapter<>(DEFAULT_CAPACITY);
        }
    }

    /**
     * Returns the cache object itself; calls made on it afterwards run outside LOCK.
     */
    public static LruCacheApi<String, WebViewEntry> getCache() {
        synchronized (LOCK) {
            return cache;
        }
    }

    /**
     * The copy is taken under the lock, so later registry changes don't alter it.
     */
    public static Map<String, WebViewEntry> snapshotAll(){
        synchronized (LOCK){
            return cache.snapshot();
        }
    }

    public static WebViewEntry findViewSession(WebView view) {
        if (view == null) {
            return null;
        }
        String key = WebViewUtils.getViewKey(view);
        if (key == null) {
            return null;
        } else {
            synchronized (LOCK) {
                return cache.get(key);
            }
        }
    }

    public static WebViewEntry getOrCreateSession(final WebView view) {
        if (view == null) {
            return null;
        }
        String key = WebViewUtils.getViewKey(view);
        if (key == null) {
            return null;
        } else {
            // Lookup and insert share one lock hold, so two threads asking for the same view get
            // the same entry rather than each creating one.
            synchronized (LOCK) {
                WebViewEntry session = cache.get(key);
                if (session == null) {
                    session = new WebViewEntry(view, key);
                    cache.put(key, session);
                }

                return session;
            }
        }
    }

    public static WebViewEntry removeViewSession(WebView view) {
        if (view == null) {
            return null;
        }
        String key = WebViewUtils.getViewKey(view);
        if (key == null) {
            return null;
        } else {
            synchronized (LOCK) {
                return cache.remove(key);
            }
        }
    }

    public static int size() {
        synchronized (LOCK) {
            return cache.size();
        }
    }

    public static int capacity() {
        synchronized (LOCK) {
            return cache.capacity();
        }
    }

    public static void clearAll() {
        synchronized (LOCK) {
            cache.clear();
        }
    }

    public static boolean containsView(WebView view) {
        if (view == null) {
            return false;
        }
        String key = WebViewUtils.getViewKey(view);
        if (key == null) {
            return false;
        }
        synchronized (LOCK) {
            return cache.containsKey(key);
        }
    }

    public static WebViewEntry getSession(String key) {
        if (key == null) {
            return null;
        }
        synchronized (LOCK) {
            return cache.get(key);
        }
    }

    public static void putSession(String key, WebViewEntry session) {
        // Nulls are ignored here because the default LruCache-backed cache rejects null keys and
        // values with NullPointerException.
        if (key == null || session == null) {
            return;
        }
        synchronized (LOCK) {
            cache.put(key, session);
        }
    }

    public static WebViewEntry removeSessionByKey(String key) {
        if (key == null) {
            return null;
        }
        synchronized (LOCK) {
            return cache.remove(key);
        }
    }
}
