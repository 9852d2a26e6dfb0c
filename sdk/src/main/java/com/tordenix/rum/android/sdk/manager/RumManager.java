/*
 * Keeps one shared instance holding two concurrent maps keyed by string: one of ResourceBean
 * objects and one of Span objects. getInstance returns that instance.
 */
package com.tordenix.rum.android.sdk.manager;

import com.tordenix.rum.android.sdk.trace.Span;
import com.tordenix.rum.core.model.network.ResourceBean;

import java.util.concurrent.ConcurrentHashMap;

public class RumManager {
    public static final String TAG = "RumInnerManager";
    /**
     * The concurrent maps let several threads add and remove entries without outside locking.
     */
    public final ConcurrentHashMap<String, ResourceBean> resources = new ConcurrentHashMap<String, ResourceBean>();
    public final ConcurrentHashMap<String, Span> callbacks = new ConcurrentHashMap<String, Span>();

    public static RumManager getInstance() {
        return SingletonHolder.get();
    }

    public static class SingletonHolder {
        /**
         * The JVM creates this instance once, when the holder class is first used.
         */
        public static final RumManager INSTANCE = new RumManager();

        public static RumManager get() {
            return INSTANCE;
        }
    }

}
