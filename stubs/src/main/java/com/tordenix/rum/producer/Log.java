// Stand-in for the maker's log producer: one record, a flat map of string contents.
package com.tordenix.rum.producer;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class Log {
    private final Map<String, String> contents = new LinkedHashMap<>();

    public void putContent(String key, String value) {
        if (key != null) {
            contents.put(key, value == null ? "" : value);
        }
    }

    public void putContent(JSONObject json) {
        if (json == null) {
            return;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            contents.put(key, String.valueOf(json.opt(key)));
        }
    }

    JSONObject toJson() {
        return new JSONObject(contents);
    }
}
