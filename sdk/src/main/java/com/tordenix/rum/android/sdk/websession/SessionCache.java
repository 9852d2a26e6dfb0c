/*
 * Keeps a process-wide mapping from a WebView's key, taken from ViewIdentity.keyOf, to its
 * WebViewSession. The mapping is stored in a replaceable Cache that defaults to a 20-entry LRU.
 * Every method touches the cache only inside synchronized(LOCK), so lookup, creation and removal
 * from different threads are serialized. Methods taking a WebView return null or false when the
 * view or its key is null. Methods taking a key skip a null key, which also keeps null away from
 * LruCache, whose get and put reject it.
 */
package com.tordenix.rum.android.sdk.websession;

import android.webkit.WebView;

import com.tordenix.rum.android.sdk.a1.ViewIdentity;

import java.util.Map;

public final class SessionCache {

    public static final int DEFAULT_CAPACITY = 20;

    /**
     * With the default LRU, adding a 21st session evicts the least recently used one, so a session
     * can disappear while its WebView is still alive.
     */
    public static Cache<String, WebViewSession> cache = new SimpleLruCache<>(DEFAULT_CAPACITY);

    public static final Object LOCK = new Object();

    /**
     * 设置自定义的缓存
     */
    public static void setCache(Cache<String, WebViewSession> cache) {
        // Swapping the cache drops access to every session held in the old one; later calls see
        // only the new cache.
        synchronized (LOCK) {
            SessionCache.cache = cache;
        }
    }

    /**
     * 重置默认的缓存
     */
    public static void resetCache() {
        synchronized (LOCK) {
            // Starts an empty 20-entry LRU; sessions in the previous cache are no longer reachable
            // through this class.
            SessionCache.cache = new SimpleLruCache<>(DEFAULT_CAPACITY);
        }
    }

    /**
     * 获取当前的缓存
     */
    public static Cache<String, WebViewSession> getCache() {
        synchronized (LOCK) {
            // Returns the live cache rather than a copy, so calls made on it afterwards run
            // outside LOCK.
            return SessionCache.cache;
        }
    }

    /**
     * 快照所有会话
     */
    public static Map<String, WebViewSession> getAllSessions() {
        synchronized (LOCK) {
            return SessionCache.cache.snapshot();
        }
    }

    public static WebViewSession getSession(WebView webView) {
        if (webView == null) {
            return null;
        }
        // 获取缓存的key
        String key = ViewIdentity.keyOf(webView);
        if (key == null) {
            return null;
        }
        synchronized (LOCK) {
            return SessionCache.cache.get(key);
        }
    }

    public static WebViewSession getOrCreateSession(WebView webView) {
        if (webView == null) {
            return null;
        }
        // 获取缓存的key
        String key = ViewIdentity.keyOf(webView);
        if (key == null) {
            return null;
        }
        // The lookup and the put happen within one hold of the lock, so two threads asking for the
        // same WebView get the same session instead of two.
        synchronized (LOCK) {
            WebViewSession cachedSession = cache.get(key);
            WebViewSession session;
            if (cachedSession != null) {
                session = cachedSession;
            } else {
                // 缓存中没有，需要创建会话信息
                session = new WebViewSession(webView, key);
                cache.put(key, session);
            }
            return session;
        }
    }

    public static WebViewSession removeSession(WebView webView) {
        if (webView == null) {
            return null;
        }
        // 获取缓存的key
        String key = ViewIdentity.keyOf(webView);
        if (key == null) {
            return null;
        }
        synchronized (LOCK) {
            return SessionCache.cache.remove(key);
        }
    }

    public static int size() {
        synchronized (LOCK) {
            return SessionCache.cache.size();
        }
    }

    public static int capacity() {
        synchronized (LOCK) {
            return SessionCache.cache.maxSize();
        }
    }

    public static void clear() {
        synchronized (LOCK) {
            SessionCache.cache.clear();
        }
    }

    public static boolean containsSession(WebView webView) {
        if (webView == null) {
            return false;
        }
        // 获取缓存的key
        String key = ViewIdentity.keyOf(webView);
        if (key == null) {
            return false;
        }
        synchronized (LOCK) {
            // With SimpleLruCache this check is a get, so it also counts as a use and moves the
            // session away from eviction.
            return SessionCache.cache.containsKey(key);
        }
    }

    /**
     * 通过 会话key 获取缓存的 {@link WebViewSession}
     */
    public static WebViewSession getSessionByKey(String key) {
        if (key == null) {
            return null;
        }
        synchronized (LOCK) {
            return SessionCache.cache.get(key);
        }
    }

    public static void putSession(String key, WebViewSession session) {
        if (key == null || session == null) {
            return;
        }
        synchronized (LOCK) {
            SessionCache.cache.put(key, session);
        }
    }

    /**
     * 通过 会话key 移除缓存的 {@link WebViewSession}
     */
    public static WebViewSession removeSessionByKey(String key) {
        if (key == null) {
            return null;
        }
        synchronized (LOCK) {
            return SessionCache.cache.remove(key);
        }
    }
}
