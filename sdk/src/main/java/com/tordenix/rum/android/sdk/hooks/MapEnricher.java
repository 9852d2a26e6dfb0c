/*
 * Declares one enrich hook per event kind (view, action, long task, exception and resource), each
 * taking an attribute map with Object values and a meta map with String values.
 */
package com.tordenix.rum.android.sdk.hooks;

import java.util.Map;

public interface MapEnricher {

    void enrichView(Map<String, Object> attributes, Map<String, String> meta);
    void enrichAction(Map<String, Object> attributes, Map<String, String> meta);
    void enrichLongTask(Map<String, Object> attributes, Map<String, String> meta);
    void enrichException(Map<String, Object> attributes, Map<String, String> meta);
    void enrichResource(Map<String, Object> attributes, Map<String, String> meta);
}
