/*
 * Wraps JSONObject.put so callers need no try block. A rejected entry, such as a null key or a
 * non-finite number, is logged and the object is left unchanged.
 */
package com.tordenix.rum.android.sdk.util;

import com.tordenix.rum.android.sdk.logger.RumLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONObject.put 不抛出异常的版本
 */
public class JsonUtils {

    public static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            RumLogger.warning("JsonUtils", "put %s failed: %s", key, e.getMessage());
        }
    }
}
